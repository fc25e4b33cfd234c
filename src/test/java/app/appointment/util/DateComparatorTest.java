/*
 * Checks DateComparator in both directions by sorting three appointments built through the JSON
 * constructor. Each fixture fills the listed keys with empty strings and sets only recordKey and
 * apptDtm, so the dates are the only difference in order. sorted builds a fresh, unordered list
 * for each call, so the two assertions do not share a sort.
 */
package app.appointment.util;

import static org.junit.Assert.assertEquals;

import app.model.Appointment;

import hk.org.ha.mshr.MshrTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Upcoming appointments are listed soonest first (DateComparator(true)), past ones latest first
 * (DateComparator(false)).
 */
@RunWith(MshrTestRunner.class)
public class DateComparatorTest {

    private static Appointment appointment(String recordKey, String apptDtm) throws Exception {
        JSONObject json = new JSONObject();
        // These keys are given empty strings so that only recordKey and apptDtm differ between the
        // fixtures.
        for (String key : new String[] { "applicationCd", "apptDtmFormat", "apptStatus", "caseNo", "clinicCode", "detail", "hospitalCd",
                "localSpecCd", "localSubSpecCd", "serviceLocationDesc", "serviceTypeDesc", "specCd", "subSpecCd" }) {
            json.put(key, "");
        }
        json.put("recordKey", recordKey).put("apptDtm", apptDtm);
        // The format passed here has to match the apptDtm strings above.
        return new Appointment(json, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    }

    private static List<String> sorted(boolean reverse) throws Exception {
        // The starting order B, C, A is neither ascending nor descending, so either assertion
        // fails if the comparator leaves the list unchanged.
        List<Appointment> list = new ArrayList<>(Arrays.asList(appointment("B", "2030-05-02 09:00:00"),
                appointment("C", "2031-01-01 08:00:00"), appointment("A", "2030-05-01 17:30:00")));
        Collections.sort(list, new DateComparator(reverse));
        List<String> keys = new ArrayList<>();
        for (Appointment appointment : list) {
            keys.add(appointment.getRecordKey());
        }
        return keys;
    }

    @Test
    public void upcomingSoonestFirstPastLatestFirst() throws Exception {
        // A flag of true gives ascending order A, B, C and false gives descending C, B, A, even
        // though the parameter is named reverse.
        assertEquals(Arrays.asList("A", "B", "C"), sorted(true));
        assertEquals(Arrays.asList("C", "B", "A"), sorted(false));
    }
}
