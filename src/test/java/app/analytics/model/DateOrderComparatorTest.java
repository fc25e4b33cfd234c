/*
 * Checks that DateOrderComparator orders Appointment objects by their parsed date, earliest first.
 * Each fixture leaves all constructor arguments empty except the record key and the date text, and
 * sets a date format that matches that text.
 */
package app.analytics.model;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The legacy appointment list (MyAppointment) orders its entries by date, earliest first.
 */
public class DateOrderComparatorTest {

    private static Appointment appointment(String recordKey, String dateText) {
        // The record key is the fourth argument and the date text the ninth.
        Appointment appointment = new Appointment("", "", "", recordKey, "", "", "", "", dateText, "", "", "", "", "", "", "", "");
        // Without this format the fixture's date text could not be read as a date.
        appointment.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        return appointment;
    }

    @Test
    public void ordersEarliestFirst() {
        // The input is deliberately out of order (B, C, A): A falls on the evening before B, and C
        // is in the following year.
        List<Appointment> list = new ArrayList<>(Arrays.asList(appointment("B", "2030-05-02 09:00:00"),
                appointment("C", "2031-01-01 08:00:00"), appointment("A", "2030-05-01 17:30:00")));
        Collections.sort(list, new DateOrderComparator());
        List<String> recordKeys = new ArrayList<>();
        for (Appointment appointment : list) {
            recordKeys.add(appointment.getRecordKey());
        }
        assertEquals(Arrays.asList("A", "B", "C"), recordKeys);
    }
}
