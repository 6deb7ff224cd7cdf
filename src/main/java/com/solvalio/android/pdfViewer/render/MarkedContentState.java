package com.solvalio.android.pdfViewer.render;

import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.LayerListener;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.parser.PdfLayer;

import java.util.Vector;

/**
 * 
 * Purpose of this class is to provide a simple mechanism to determine whether particular marked-content
 * Should or shouldn't be visible.  To simplify this, this class encapsulates the layer required for the
 * marked content to be visible, as well as any required visibility policies.
 */
public class MarkedContentState {
	
	/**
	 * Constant set visibility mode to report visible when all required layers are visible
	 */
	private static final int MODE_ALL_ON = 1;
	
	/**
	 * Constant set visibility mode to report visible when any required layer is visible
	 */
	private static final int MODE_ANY_ON = 2;
	
	/**
	 * Constant set visibility mode to report visible when any required layer is hidden
	 */
	private static final int MODE_ANY_OFF = 3;
	
	/**
	 * Constant set visibility mode to report visible when all required layers are hidden
	 */
	private static final int MODE_ALL_OFF = 4;
	
	/**
	 * Visibility mode to use as a set of layers are required to be visible in order for the marked
	 * content to be seen.  Defaults to MODE_ALL_ON.
	 */
	private int visibilityMode = MODE_ALL_ON;
	
	/**
	 * The set of layers required to be seen in order to see the marked content.  When defined by
	 * a single layer, this will always be only one layer.  It can be more when defined
	 * by an OCMD dictionary.
	 */
	private Vector layers = new Vector();
	
	/**
	 * Creates a marked content state from the specified layer.
	 * 
	 * @param layer
	 * 			The layer to use.
	 */
	public MarkedContentState(Layer layer){
		// This always holds exactly one entry, so visibility is that layer's own state under the
		// default all-on mode.
		layers.add(layer);
	}
	
	/**
	 * Creates a marked content state from the specified markup dictionaries.
	 * 
	 * @param dict
	 * 			The dictionary.
	 * 
	 * @param resolver
	 * 			The resolver used to resolve layers from the dictionary.
	 * @throws PDFException
	 */
	public MarkedContentState(PdfDictionary dict, LayerResolver resolver) throws PDFException{
		// A Type entry that is not a name fails this cast with a ClassCastException.
		PdfName name = (PdfName)dict.get("Type");
		if (name != null && name.matches("OCMD")){
			//Parse optional content layer dictionary entries.
			PdfObject obj = dict.get("OCGs");
			if (obj != null){
				if (obj instanceof PdfArray){
					PdfArray ar = (PdfArray)obj;
					for (int i=0; i<ar.size(); i++){
						// Each array element must be a dictionary or the cast throws. Entries the
						// resolver returns null for are skipped, so the list may end up empty.
						PdfDictionary lt = (PdfDictionary)ar.get(i);
						PdfLayer l = resolver.resolve(lt);
						if (l != null){
							layers.add(l);
						}
					}
				} else if (obj instanceof PdfDictionary){
					PdfLayer l = resolver.resolve((PdfDictionary)obj);
					if (l != null){
						layers.add(l);
					}
				}
			}
			
			//Handle visibility mode
			name = (PdfName)dict.get("P");
			// A missing or unrecognised name keeps the default MODE_ALL_ON.
			if (name != null){
				if (name.matches("AnyOn"))
					visibilityMode = MODE_ANY_ON;
				else if (name.matches("AnyOff"))
					visibilityMode = MODE_ANY_OFF;
				else if (name.matches("AllOff"))
					visibilityMode = MODE_ALL_OFF;
			}
			
			//TODO:  The visibility expression parameter (VE) is not handled.
		} else {
			// A layer the resolver does not know is skipped, which leaves the content visible.
			PdfLayer l = resolver.resolve(dict);
			if (l != null){
				layers.add(l);
			}
		}
	}
	
	/**
	 * Removes any listeners.
	 * 
	 * @param listener
	 * 			The listener to remove.
	 */
	public void removeListener(LayerListener listener){
		// This walks the same list addListener uses, so the same listener instance is taken off
		// every layer it was added to.
		for (int i=0; i<layers.size(); i++){
			(((Layer)layers.get(i))).removeLayerListener(listener);
		}
	}
	
	/**
	 * Accumulates the visibility of the associated layer to determine whether the associated markup is visible,
	 * based on the current visibility mode.
	 *  
	 * @return 
	 * 		whether the markup is visible.
	 */
	public boolean isVisible(){
		//Without layers nothing restricts the visibility of the markup
		if (layers.size() == 0){
			return true;
		}
		
		//Apply appropriate visibility strategy
		for (int i=0; i<layers.size(); i++){
			Layer l = (Layer)layers.get(i);
			// ALL modes stop at the first layer that breaks the rule, and ANY modes stop at the
			// first one that meets it. With one visible and one hidden layer, AllOn and AllOff
			// give false, while AnyOn and AnyOff give true.
			if (visibilityMode == MODE_ALL_ON){
				if (l.isVisible() == false)
					return false;
			} else if (visibilityMode == MODE_ALL_OFF){
				if (l.isVisible() == true)
					return false;					
			} else if (visibilityMode == MODE_ANY_ON){
				if (l.isVisible() == true)
					return true;
			} else if (visibilityMode == MODE_ANY_OFF){
				if (l.isVisible() == false)
					return true;
			}				
		}
		
		//In ANY_* mode no layer matched the policy.  In ALL_* mode no
		//layers were found not to match policy, so safe to return true
		return visibilityMode != MODE_ANY_ON && visibilityMode != MODE_ANY_OFF;
	}
	
	/**
	 * Adds a listener on the associated layer.
	 * 
	 * @param listener
	 * 			The listener to use.
	 */
	public void addListener(LayerListener listener){
		for (int i=0; i<layers.size(); i++){
			(((Layer)layers.get(i))).addLayerListener(listener);
		}
	}
}
