/*
 * Shows one feed item in a fragment built from arguments. newInstance packs the title, link,
 * content, date and link mode into a Bundle, and onCreateView reads them back to fill the two text
 * views and the WebView. The WebView loads the link itself when links open in the app and the link
 * is non-empty, and otherwise renders the item's HTML content. The reload menu item reloads
 * whatever page the WebView holds.
 */
package com.mivorio.dev758665.app890630;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * One item's page: its title and date over a WebView with its content, or with its link when
 * links open in the app (the reload menu item then reloads it).
 */
public class RSSContentFragment extends Fragment {

	private WebView webView;

	/**
	 * The argument keys written here must match the ones onCreateView reads.
	 */
	public static RSSContentFragment newInstance(final String title, final String link, final String content,
			final String date, final boolean openLinkInApp) {
		final RSSContentFragment fragment = new RSSContentFragment();
		final Bundle args = new Bundle();

		args.putString("title", title);
		args.putString("link", link);
		args.putString("content", content);
		args.putString("date", date);
		args.putBoolean("openLinkInApp", openLinkInApp);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment would not receive onOptionsItemSelected, and the reload
		// item would never reach it.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
		final String link = args.getString("link");

		((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
		((TextView) view.findViewById(R.id.date)).setText(args.getString("date"));

		webView = (WebView) view.findViewById(R.id.webview);
		// Setting a plain WebViewClient makes links load inside this WebView instead of being
		// handed to another app.
		webView.setWebViewClient(new WebViewClient());

		// A null or empty link always falls back to the stored content, even when links open in
		// the app.
		if (args.getBoolean("openLinkInApp") && link != null && !link.equals("")) {
			webView.loadUrl(link);
		} else {
			// The link is used as the base URL, so relative URLs in the content resolve against
			// the item's page.
			webView.loadDataWithBaseURL(link, args.getString("content"), "text/html", "UTF-8", null);
		}
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// webView is null before onCreateView has run; in that case the item goes to the default
		// handling.
		if (item.getItemId() == R.id.reload && webView != null) {
			webView.reload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
