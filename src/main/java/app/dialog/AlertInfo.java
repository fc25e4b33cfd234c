package app.dialog;

/**
 * An error to show: its code (a ReturnCode or an errCode), the English and Chinese texts and
 * optional HTML texts. Callers use several names for the same setter; each of those delegates to
 * one field. The title (the screen tag) callers pass is not shown, so it is not kept.
 */
public class AlertInfo {

    private String code = "";
    private String message = "";
    private String messageChi = "";
    private String html = "";
    private String htmlChi = "";

    public void setReturnCode(String code) {
        this.code = code;
    }

    public void setErrorCode(String code) {
        setReturnCode(code);
    }

    public String getErrorCode() {
        return code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setErrorMessage(String message) {
        setMessage(message);
    }

    public String getMessage() {
        return message;
    }

    public String getEnglishMessage() {
        return getMessage();
    }

    public void setMessageChi(String messageChi) {
        this.messageChi = messageChi;
    }

    public void setErrorMessageChi(String messageChi) {
        setMessageChi(messageChi);
    }

    public String getMessageChi() {
        return messageChi;
    }

    public String getChineseMessage() {
        return getMessageChi();
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getHtml() {
        return html;
    }

    public void setHtmlChi(String htmlChi) {
        this.htmlChi = htmlChi;
    }

    public String getHtmlChi() {
        return htmlChi;
    }

    public void setTitle(String title) {
    }

    public void setCaller(String title) {
        setTitle(title);
    }
}
