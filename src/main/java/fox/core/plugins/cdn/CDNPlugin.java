/*
 * Lets the shared CDNService answer web view resource requests: a URL that CDNService matches is
 * served from the stream it opens instead of being loaded normally. The service is cleared once
 * when the plugin initializes.
 */
package fox.core.plugins.cdn;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import fox.core.cdn.CDNService;
import fox.ninetales.FXPlugin;

import java.io.InputStream;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDNPlugin extends FXPlugin {
    private static Logger logger = LoggerFactory.getLogger(CDNPlugin.class);
    //初始化
    @Override
    protected void pluginInitialize() {
        CDNService.getInstance().clear();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        String url = request.getUrl().toString();
        CDNService cdn = CDNService.getInstance();
        if(cdn.match(url)) {
            try {
                InputStream inputStream = cdn.openURL(url);
                // The type is guessed from the URL path's file name alone, so a path with no
                // recognisable extension falls back to "text/html" with UTF-8.
                String mimeType = URLConnection.guessContentTypeFromName(request.getUrl().getPath());
                return new WebResourceResponse(mimeType == null ? "text/html" : mimeType, "UTF-8", inputStream);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // After the failure is logged, null means no replacement response is given for
                // this request.
                return null;
            }
        }
        return null;
    }


}
