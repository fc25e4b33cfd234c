package app.analytics.model;

/**
 * One FAQ entry from the static data's faqDataList. The title is the entry's number label shown
 * before the question.
 */
public class FaqItem {
    private long id;
    private String answer;
    private String question;
    private String title;

    public FaqItem(long id, String answer, String question, String title) {
        this.id = id;
        this.answer = answer;
        this.question = question;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public String getAnswer() {
        return answer;
    }

    public String getQuestion() {
        return question;
    }

    public String getTitle() {
        return title;
    }
}
