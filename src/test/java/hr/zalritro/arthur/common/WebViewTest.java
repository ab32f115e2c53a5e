package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import hr.zalritro.arthur.host.ShadowNatives;
import hr.zalritro.arthur.host.Start;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String page() throws Exception {
        File page = folder.newFile("help.html");
        Files.writeString(page.toPath(), "<html><body><a href='https://example.com/more'>more</a></body></html>");
        return page.toURI().toString();
    }

    @Test
    public void engineShowsAPageAndLinksGoThroughItsCheck() throws Exception {
        long wnd = Overlays.start();
        String url = page();
        ArthurWebView web = (ArthurWebView) Callback.instance().createWebView(wnd);
        web.load(url);
        // show takes right, bottom, left, top, so 600,400,100,100 gives a 500 × 300 view at
        // 100,100.
        web.show(600, 400, 100, 100);
        Start.runFrames(300);

        WebOverlay view = web.mWebView;
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        assertEquals(View.VISIBLE, view.getVisibility());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(500, lp.width);
        assertEquals(100, lp.leftMargin);
        assertEquals(100, lp.topMargin);
        assertEquals(300, lp.height);

        WebViewClient client = shadowOf(view).getWebViewClient();
        ShadowNatives.webViewUrls.clear();
        ShadowNatives.webViewAllow = true;
        // The page's own URL loads without asking the engine. Other URLs are asked of the engine
        // and blocked when it refuses.
        assertFalse(client.shouldOverrideUrlLoading(view, url));
        assertTrue(ShadowNatives.webViewUrls.isEmpty());
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/more"));
        ShadowNatives.webViewAllow = false;
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/ad"));
        // The refused URL is the second one asked, after the allowed link, and it is tagged with
        // this window.
        assertEquals(new ShadowNatives.WebViewUrl("https://example.com/ad", wnd), ShadowNatives.webViewUrls.get(1));
    }

    @Test
    public void loadStatesFollowTheClient() throws Exception {
        String url = page();
        long wnd = Overlays.start();
        ArthurWebView web = (ArthurWebView) Callback.instance().createWebView(wnd);
        web.load(url);
        // State 2 means loading, 0 means loaded and 1 means failed.
        assertEquals(2, web.state());
        WebOverlay view = web.mWebView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageFinished(view, url);
        assertEquals(0, web.state());
        client.onPageStarted(view, url, null);
        assertEquals(2, web.state());
        client.onReceivedError(view, -2, "host lookup", url);
        assertEquals(1, web.state());
        // with no engine handle, a page that ends at another URL (a redirect) has loaded too
        web.setNativeHandle(0);
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, "https://example.com/landing");
        assertEquals(0, web.state());
        web.hide();
        assertEquals(View.GONE, view.getVisibility());

        // A web view for a display that has no view host shows nothing.
        ArthurWebView lost = (ArthurWebView) Callback.instance().createWebView(999);
        lost.load(url);
        // Nothing loads, so the state stays 0.
        assertEquals(0, lost.state());
    }
}
