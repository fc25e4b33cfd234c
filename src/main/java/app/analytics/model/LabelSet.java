package app.analytics.model;

/**
 * One survey option, filled by setters. seq has no getter.
 */
public class LabelSet {
    String optionId;
    String seq;
    String option;

    public String getOptionId() {
        return optionId;
    }

    public String getOption() {
        return option;
    }

    public void setOptionId(String optionId) {
        this.optionId = optionId;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public void setOption(String option) {
        this.option = option;
    }
}
