// Stand-in for AndroidPdfViewer's PDFView: that library is not served by the registries here; it opens the asset and counts its pages but draws nothing.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class PDFView extends View
{
	private static final String TAG = "PDFView";
	// A page object's dictionary; "/Type /Pages" (a node of the page tree) does not match.
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private static final Pattern STREAM = Pattern.compile("(?<!end)stream\\r?\\n");
	private PdfDocument.Meta mMeta;

	public PDFView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public Configurator fromAsset(String assetName)
	{
		return new Configurator(assetName);
	}

	public PdfDocument.Meta getDocumentMeta()
	{
		return mMeta;
	}

	// Page objects may sit in compressed object streams (PDF 1.5 and later), so the streams are inflated and searched too.
	private static int countPages(InputStream in) throws IOException
	{
		byte[] pdf;
		try (InputStream stream = in)
		{
			pdf = stream.readAllBytes();
		}
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		if (!text.startsWith("%PDF-"))
		{
			throw new IOException("Not a PDF");
		}
		int pages = count(text);
		for (Matcher m = STREAM.matcher(text); m.find(); )
		{
			pages += count(inflate(pdf, m.end()));
		}
		return pages;
	}

	private static int count(String text)
	{
		int pages = 0;
		for (Matcher m = PAGE.matcher(text); m.find(); )
		{
			pages++;
		}
		return pages;
	}

	// Returns what inflates from offset on; a stream that is not Flate-encoded gives little or nothing.
	private static String inflate(byte[] pdf, int offset)
	{
		Inflater inflater = new Inflater();
		inflater.setInput(pdf, offset, pdf.length - offset);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try
		{
			int n;
			while ((n = inflater.inflate(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
		}
		catch (DataFormatException e)
		{
			// Not a Flate stream: keep what came out before the error.
		}
		inflater.end();
		return out.toString(StandardCharsets.ISO_8859_1);
	}

	public class Configurator
	{
		private final String mAssetName;
		private OnLoadCompleteListener mOnLoadCompleteListener;
		private OnPageErrorListener mOnPageErrorListener;

		private Configurator(String assetName)
		{
			mAssetName = assetName;
		}

		/**
		 * These settings are accepted and ignored, as nothing is drawn.
		 */
		public Configurator defaultPage(int page)
		{
			return this;
		}

		public Configurator enableAnnotationRendering(boolean annotationRendering)
		{
			return this;
		}

		public Configurator onLoad(OnLoadCompleteListener listener)
		{
			mOnLoadCompleteListener = listener;
			return this;
		}

		public Configurator scrollHandle(DefaultScrollHandle scrollHandle)
		{
			return this;
		}

		public Configurator spacing(int spacing)
		{
			return this;
		}

		public Configurator onPageError(OnPageErrorListener listener)
		{
			mOnPageErrorListener = listener;
			return this;
		}

		// The listeners are called on the main looper, after the caller has finished setting up.
		public void load()
		{
			Handler handler = new Handler(Looper.getMainLooper());
			try
			{
				int pages = countPages(getContext().getAssets().open(mAssetName));
				Log.d(TAG, mAssetName + ": " + pages + " pages");
				// An empty Meta: unlike the library, no title or author is read from the file.
				mMeta = new PdfDocument.Meta();
				handler.post(() -> mOnLoadCompleteListener.loadComplete(pages));
			}
			catch (IOException e)
			{
				Log.d(TAG, mAssetName + ": " + e);
				// Load failures go to onPageError with page 0 here; AndroidPdfViewer reports them
				// to its onError listener.
				handler.post(() -> mOnPageErrorListener.onPageError(0, e));
			}
		}
	}
}
