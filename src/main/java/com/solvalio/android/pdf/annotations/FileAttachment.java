/*
 * Declares the file operations of an attachment annotation. The embedded contents can be replaced
 * from a file, a stream or a byte array, and read back as a stream, as deflated bytes, into an
 * output stream or saved to a file. The file name, size, checksum, icon and pop-up text are also
 * declared. The content and size methods may throw PDFException or IOException, while the name,
 * icon and pop-up text accessors declare no checked exception.
 */
package com.solvalio.android.pdf.annotations;

import com.solvalio.android.pdf.PDFException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An annotation that carries an embedded file.
 */
public interface FileAttachment extends Annotation {
	byte[] getCheckSum() throws PDFException, IOException;

	byte[] getDeflatedContents() throws IOException, PDFException;

	String getFileName();

	int getFileSize() throws IOException, PDFException;

	String getIconName();

	InputStream getInputStream() throws IOException, PDFException;

	String getPopupText();

	void saveFile(File destination) throws PDFException, IOException;

	void setFileContents(File file) throws PDFException, IOException;

	void setFileContents(InputStream stream) throws PDFException, IOException;

	void setFileContents(byte[] contents) throws PDFException, IOException;

	void setFileName(String fileName);

	void setIconName(String iconName);

	void setPopupText(String popupText);

	void writeContents(OutputStream outputStream) throws IOException;
}
