/*
 * Runs a link annotation's actions on a single tap: the annotation's action list for the current
 * page is fetched and each action is handed to the viewer in list order.
 */
package com.solvalio.viewer.views.annotcomps.link;

import android.view.MotionEvent;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.List;

public class ActionAnnotComponent extends AnnotComponent {

    public ActionAnnotComponent(AnnotationBase annot, PDFPageView pageView) {
        super(annot, pageView);
    }

    @Override
    public boolean isTapOnSelect() {
        return true;
    }

    @Override
    public void singleTap(MotionEvent e) {
        try {
            List<Action> actions = m_Annot.getActions(m_PageView.getPage());
            // A null list means the annotation has no actions, so the tap does nothing.
            if (actions != null)
                for (int ac = 0; ac < actions.size(); ac++) {
                    Action action = actions.get(ac);
                    getViewer().handleAction(action);
                }
        } catch (PDFException e1) {
            // A failure is shown to the user through the viewer's activity instead of propagating.
            Utils.showError(m_PageView.getViewer().getActivity(), e1);
        }
    }

}
