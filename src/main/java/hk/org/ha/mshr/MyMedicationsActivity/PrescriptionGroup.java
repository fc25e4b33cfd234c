/*
 * Serializable holder for one prescription and its list of drug items;
 * MyMedicationsDetailsActivity reads it through getOrderDate and getItems and casts each entry to
 * PrescriptionItem. The constructor sets every String field to an empty string and items to a new
 * empty list, so a new group returns "" and an empty list, not null.
 */
package hk.org.ha.mshr.MyMedicationsActivity;

import java.io.Serializable;
import java.util.ArrayList;

public class PrescriptionGroup
    implements Serializable
{
    /**
     * One drug line within a group; the constructor starts all five String fields as empty
     * strings.
     */
    public static class PrescriptionItem
        implements Serializable
    {

        String drugName;
        String dosage;
        String frequency;
        String quantity;
        String instruction;

        public String getInstruction()
        {
            return instruction;
        }

        public String getDrugName()
        {
            return drugName;
        }

        public String getFrequency()
        {
            return frequency;
        }

        public String getQuantity()
        {
            return quantity;
        }

        public void setInstruction(String instruction)
        {
            this.instruction = instruction;
        }

        public void setDrugName(String drugName)
        {
            this.drugName = drugName;
        }

        public void setDosage(String dosage)
        {
            this.dosage = dosage;
        }

        public void setFrequency(String frequency)
        {
            this.frequency = frequency;
        }

        public void setQuantity(String quantity)
        {
            this.quantity = quantity;
        }

        public PrescriptionItem()
        {
            drugName = "";
            dosage = "";
            frequency = "";
            quantity = "";
            instruction = "";
        }
    }


    String title;
    String prescriptionId;
    String orderDate;
    String hospital;
    String department;
    String doctor;
    String status;
    String remark;
    /**
     * Holds PrescriptionItem entries, which callers cast when reading them.
     */
    ArrayList items;
    PrescriptionItem item;

    public String getOrderDate()
    {
        return orderDate;
    }

    public ArrayList getItems()
    {
        return items;
    }

    public void setOrderDate(String orderDate)
    {
        this.orderDate = orderDate;
    }

    public void setHospital(String hospital)
    {
        this.hospital = hospital;
    }

    /**
     * Stores the given list object itself, so later changes to that list show through getItems.
     */
    public void setItems(ArrayList items)
    {
        this.items = items;
    }

    public PrescriptionGroup()
    {
        title = "";
        prescriptionId = "";
        orderDate = "";
        hospital = "";
        department = "";
        doctor = "";
        status = "";
        remark = "";
        items = new ArrayList();
        item = new PrescriptionItem();
    }
}
