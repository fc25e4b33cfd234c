package app.dialog;

/**
 * An error to show: its code (a ReturnCode or an errCode), the English and Chinese texts, optional
 * HTML texts and the title (the screen tag). Callers use several names for the same setter; each
 * of those delegates to one field.
 */
public class AlertInfo {

    private String code = "";
    private String message = "";
    private String messageChi = "";
    private String html = "";
    private String htmlChi = "";
    private String title = "";

    public void setReturnCode(String code) {
        this.code = code;
    }

    public void setCode(String code) {
        setReturnCode(code);
    }

    public void setErrCode(String code) {
        setReturnCode(code);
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

    public void setEnglishText(String message) {
        setMessage(message);
    }

    public void setErrMsg(String message) {
        setMessage(message);
    }

    public void setErrorMessage(String message) {
        setMessage(message);
    }

    public void setFirstMessage(String message) {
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

    public void setChineseText(String messageChi) {
        setMessageChi(messageChi);
    }

    public void setErrMsgChi(String messageChi) {
        setMessageChi(messageChi);
    }

    public void setErrorMessageChi(String messageChi) {
        setMessageChi(messageChi);
    }

    public void setLastMessage(String messageChi) {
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

    public void setHtmlEnglish(String html) {
        setHtml(html);
    }

    public String getHtml() {
        return html;
    }

    public void setHtmlChi(String htmlChi) {
        this.htmlChi = htmlChi;
    }

    public void setHtmlChinese(String htmlChi) {
        setHtmlChi(htmlChi);
    }

    public String getHtmlChi() {
        return htmlChi;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTag(String title) {
        setTitle(title);
    }

    public void setDetail(String title) {
        setTitle(title);
    }

    public void setCaller(String title) {
        setTitle(title);
    }

    public void setScreenCode(String title) {
        setTitle(title);
    }

    public String getTitle() {
        return title;
    }
}
