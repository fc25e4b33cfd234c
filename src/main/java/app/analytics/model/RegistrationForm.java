package app.analytics.model;

import java.util.List;

/**
 * A survey question. answerType and seq have setters but no getters. setItems keeps the caller's list, so
 * any change to that list shows through getItems.
 */
public class RegistrationForm {
     String id;
     String answerType;
     String others;
     String seq;
     String question;
     List items;

    public List getItems() {
        return items;
    }

    public String getOthers() {
        return others;
    }

    public String getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public void setAnswerType(String answerType) {
        this.answerType = answerType;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public void setOthers(String others) {
        this.others = others;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public void setQuestion(String question) {
        this.question = question;
    }
}
