// Stand-in for AndroidPdfViewer's OnPageErrorListener: that library is not served by the registries here.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener
{
	void onPageError(int page, Throwable t);
}
