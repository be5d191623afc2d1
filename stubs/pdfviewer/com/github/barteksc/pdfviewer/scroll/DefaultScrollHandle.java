// Stand-in for AndroidPdfViewer's DefaultScrollHandle: that library is not served by the registries here; the stand-in PDFView does not scroll.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

/**
 * Not a view here, unlike the library's, which is a RelativeLayout.
 */
public class DefaultScrollHandle
{
	public DefaultScrollHandle(Context context)
	{
	}
}
