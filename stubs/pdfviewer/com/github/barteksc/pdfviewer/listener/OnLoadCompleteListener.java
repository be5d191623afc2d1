// Stand-in for AndroidPdfViewer's OnLoadCompleteListener: that library is not served by the registries here.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener
{
	void loadComplete(int nbPages);
}
