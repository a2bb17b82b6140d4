/*
 * Pairs a description with a list of TimetableOptionsBean choices. The list is stored and returned
 * by reference, so changes made to it after setOptionBeanList show through getOptionBeanList.
 */
package uk.tordatra.tmtravel.beans;

import java.util.ArrayList;

public class TimeTableHeaderBean {
    private String description;
    private ArrayList<TimetableOptionsBean> optionBeanList;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<TimetableOptionsBean> getOptionBeanList() {
        return optionBeanList;
    }

    public void setOptionBeanList(ArrayList<TimetableOptionsBean> optionBeanList) {
        this.optionBeanList = optionBeanList;
    }


}
