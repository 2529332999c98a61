// Stand-in for the host platform's class of this name: a QR code showing a text or URL.
package kd.bos.form.control;

public class QRCode extends Control {
    private String url;

    public void setUrl(String url) {
        this.url = url;
        print("qrcode", "= " + url);
    }

    public String getUrl() {
        return url;
    }
}
