/*
 * Shows a PDF manual loaded from the app's assets under manualName, with windowTitle as the screen
 * title. newInstance sets both names, onSaveInstanceState stores them and onCreate restores them,
 * so a recreated fragment reopens the same file. onCreateView starts loading it. When loading
 * completes the document metadata is logged, and a page that fails to render brings up an error
 * screen naming the page number.
 */
package com.draverel.RMU1config;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;

public class ManualViewer extends ViewContainer implements OnLoadCompleteListener, OnPageErrorListener {
	/**
	 * This file name is used only when the no-argument constructor is called directly. newInstance
	 * always replaces it, and the saved state restores both fields when the fragment is recreated.
	 */
	public String manualName = "RMU1-MAN-001-121.pdf";
	public String windowTitle = "";
	private PDFView pdfView;

	private static final String TAG = "ManualViewer";

	@Override
	public final String getTAG() {
		return TAG;
	}

	public ManualViewer() {
		Log.d(TAG, "New Manual Viewer View");
	}

	public static ManualViewer newInstance(String manualName, String windowTitle) {
		final ManualViewer instance = new ManualViewer();
		instance.manualName = manualName;
		instance.windowTitle = windowTitle;
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The current field value serves as the fallback when a key is absent.
			manualName = savedInstanceState.getString("manualName", manualName);
			windowTitle = savedInstanceState.getString("windowTitle", windowTitle);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putString("manualName", manualName);
		bundle.putString("windowTitle", windowTitle);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
							 final ViewGroup container,
							 final Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.manual_viewer_view, container, false);

		pdfView = mRootView.findViewById(R.id.pdfView);
		// Opens at the first page with annotations drawn and 10 dp between pages; this fragment
		// receives the load-complete and page-error callbacks.
		pdfView.fromAsset(manualName)
				.defaultPage(0)
				.enableAnnotationRendering(true)
				.onLoad(this)
				.scrollHandle(new DefaultScrollHandle(getContext()))
				.spacing(10) // in dp
				.onPageError(this)
				.load();

		return mRootView;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void loadComplete(int nbPages) {
		// Only logs the metadata; the page count is not used.
		PdfDocument.Meta meta = pdfView.getDocumentMeta();
		Log.i(TAG, "title = " + meta.getTitle());
		Log.i(TAG, "author = " + meta.getAuthor());
		Log.i(TAG, "subject = " + meta.getSubject());
		Log.i(TAG, "keywords = " + meta.getKeywords());
		Log.i(TAG, "creator = " + meta.getCreator());
		Log.i(TAG, "producer = " + meta.getProducer());
		Log.i(TAG, "creationDate = " + meta.getCreationDate());
		Log.i(TAG, "modDate = " + meta.getModDate());
	}

	@Override
	public void updateUI() {
		// Sets the title on every call, whether or not a service is bound.
		setTitle(windowTitle);
		if (mBTService == null) {

		}
	}

	@Override
	public void onPageError(int page, Throwable t) {
		okayScreen.start("Error", "Cannot load page " + page);
	}
}
