package app.localserver;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;

public abstract class LocalBridge {
    public static boolean isLocalServerUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)) && uri.getPort() == 8080;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A matching URL gets an empty text/plain response instead of a network load. Any other URL
     * gets null, so the caller can let it load normally.
     */
    public static WebResourceResponse blockedResponse(String url) {
        if (isLocalServerUrl(url)) {
            return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
        }
        return null;
    }
    /**
     * Global flags set by the script make repeat calls harmless, because the XHR and fetch
     * wrappers install once and the socket bridge once. A blocked XHR skips open and, on send,
     * fires error and then loadend on the next tick. A blocked fetch rejects with a TypeError. As
     * in the Java check, URL.port is empty for default ports, so only an explicit 8080 is blocked.
     */
    public static void injectBridge(WebView webView) {
        if (webView == null) return;

        // The script runs inside the page, and the null callback drops its result. The socket
        // reconnects one second after any close, with at most one pending timer, and connect does
        // nothing while a socket is open or connecting. A failure in the WebSocket constructor is
        // reported to the page as an err message before the retry.
        webView.evaluateJavascript(
             "(function(){" +
             "try{" +
             "window.__bs8080AllowRemoteWebSocket=true;" +
             "window.__bs8080DesiredMode='websocket';" +

             // 8080 HTTP(S) 直接封锁：XHR/fetch 不出网，彻底走 WebSocket。
             "function __bsIsBlockedHttp8080(url){" +
             "try{" +
             "var u=new URL(url,window.location.href);" +
             "return (u.protocol==='http:'||u.protocol==='https:')&&" +
             "(u.hostname==='localhost'||u.hostname==='127.0.0.1')&&" +
             "u.port==='8080';" +
             "}catch(_e){return false;}" +
             "}" +
             "if(!window.__bs8080HttpBlockInstalled){" +
             "window.__bs8080HttpBlockInstalled=true;" +
             "var NativeXHR=window.XMLHttpRequest;" +
             "window.XMLHttpRequest=function(){" +
             "var xhr=new NativeXHR();" +
             "var blocked=false;" +
             "var open=xhr.open;" +
             "var send=xhr.send;" +
             "xhr.open=function(method,url){" +
             "blocked=__bsIsBlockedHttp8080(url);" +
             "if(blocked){return;}" +
             "return open.apply(xhr,arguments);" +
             "};" +
             "xhr.send=function(){" +
             "if(blocked){setTimeout(function(){xhr.dispatchEvent(new ProgressEvent('error'));xhr.dispatchEvent(new ProgressEvent('loadend'));},0);return;}" +
             "return send.apply(xhr,arguments);" +
             "};" +
             "return xhr;" +
             "};" +
             "if(window.fetch){" +
             "var nativeFetch=window.fetch.bind(window);" +
             "window.fetch=function(input,init){" +
             "var url=(typeof input==='string')?input:(input&&(input.url||input.href));" +
             "if(__bsIsBlockedHttp8080(url)){" +
             "return Promise.reject(new TypeError('blocked_non_websocket_8080'));" +
             "}" +
             "return nativeFetch(input,init);" +
             "};" +
             "}" +
             "}" +

             // 页面已有自动加载引擎：重连或启动后返回。
             "if(window.__bs8080AutoLoader){" +
             "try{" +
             "if(typeof window.__bs8080AutoLoader.reconnect==='function'){window.__bs8080AutoLoader.reconnect();}" +
             "else if(typeof window.__bs8080AutoLoader.start==='function'){window.__bs8080AutoLoader.start();}" +
             "}catch(_e){}" +
             "return;" +
             "}" +

             // 只安装一次内联 WebSocket 桥，收到的数据作为 window 的 message 事件派发。
             "if(window.__bsAndroidInlineWsBridgeInstalled){return;}" +
             "window.__bsAndroidInlineWsBridgeInstalled=true;" +

             "var wsUrl='ws://127.0.0.1:8080/ws';" +
             "var socket=null;" +
             "var reconnectTimer=null;" +

             "function dispatchLegacyMessage(payload){" +
             "var event=new MessageEvent('message',{data:payload,origin:'ws://127.0.0.1:8080'});" +
             "try{Object.defineProperty(event,'__bsTransportSource',{value:'android-websocket',configurable:true});}catch(_e){event.__bsTransportSource='android-websocket';}" +
             "window.dispatchEvent(event);" +
             "}" +

             "function scheduleReconnect(){if(reconnectTimer){return;}reconnectTimer=window.setTimeout(function(){reconnectTimer=null;connect();},1000);}" +

             "function connect(){" +
             "if(socket&&(socket.readyState===WebSocket.OPEN||socket.readyState===WebSocket.CONNECTING)){return;}" +
             "try{socket=new WebSocket(wsUrl);}catch(err){dispatchLegacyMessage(JSON.stringify({err:'1',err_msg:(err&&err.message)||'websocket_connect_failed'}));scheduleReconnect();return;}" +
             "socket.onmessage=function(event){dispatchLegacyMessage(event.data);};" +
             "socket.onerror=function(){try{socket.close();}catch(_e){}};" +
             "socket.onclose=function(){scheduleReconnect();};" +
             "}" +

             "connect();" +
             "}catch(_e){}" +
             "})();",
             null
        );
    }
}
