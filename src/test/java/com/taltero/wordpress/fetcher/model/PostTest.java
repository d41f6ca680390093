package com.taltero.wordpress.fetcher.model;

import static org.junit.Assert.assertEquals;

import com.teldaza.android.ServerTestBase;

import org.junit.Test;

public class PostTest extends ServerTestBase {

    private Post withContent(String content) throws Exception {
        return new Post(fetchPost("104").toJson().put("content", content));
    }

    @Test
    public void contentGetsTheIframesOwnLinkAndLosesOnlyAWholeAdSnippet() throws Exception {
        assertEquals("<img src=\"http://x.example/a.png\"><p><a href=\"http://video.example/v1\">video.example/v1</a></p>",
                withContent("<img src=\"http://x.example/a.png\"><p><iframe src=\"//video.example/v1\"></iframe></p>").getProcessedContent());
        assertEquals("<p>A</p><p>B</p>",
                withContent("<p>A</p>(adsbygoogle = window.adsbygoogle || []).push({});<p>B</p>").getProcessedContent());

        // cut short, the iframe and the snippet stay as they are
        String iframe = "<p>Text</p><iframe src=\"//video.example/v1\">";
        assertEquals(iframe, withContent(iframe).getProcessedContent());
        String ad = "<p>A long article text</p>(adsbygoogle = window.adsbygoogle";
        assertEquals(ad, withContent(ad).getProcessedContent());
    }
}
