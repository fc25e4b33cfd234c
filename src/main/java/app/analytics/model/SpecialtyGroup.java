/*
 * Holds a titled group with two lists of entries, copied at construction. getItems returns the
 * second list when needCount is true and the first list otherwise. hasItems looks only at the
 * second list.
 */
package app.analytics.model;

import java.util.ArrayList;

public class SpecialtyGroup {

    int seq;
    String title;
    ArrayList firstList;
    ArrayList secondList;

    public SpecialtyGroup(int seq, String title, ArrayList firstList, ArrayList secondList) {
        this.seq = seq;
        this.title = title;
        // Because the lists are copied, later changes to the caller's lists don't show here. A
        // null list throws NullPointerException.
        this.firstList = new ArrayList();
        this.firstList.addAll(firstList);
        this.secondList = new ArrayList();
        this.secondList.addAll(secondList);
    }

    public ArrayList getItems(boolean needCount) {
        return needCount ? getSecondList() : getFirstList();
    }

    public ArrayList getFirstList() {
        return firstList;
    }

    public ArrayList getSecondList() {
        return secondList;
    }


    public String getTitle() {
        return title;
    }

    public boolean hasItems() {
        return secondList.size() > 0;
    }
}
