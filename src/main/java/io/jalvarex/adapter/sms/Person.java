package io.jalvarex.adapter.sms;

/**
 * A lead as a recipient: its name, e-mail, id and phone. The selected flag is set by the lists
 * that show it.
 */
public class Person {

    private final String name;
    private final String email;
    private final int leadId;
    private final String phone;
    public boolean selected;

    public Person(String name, String email, int leadId, String phone) {
        this.name = name;
        this.email = email;
        this.leadId = leadId;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public int getLeadId() {
        return leadId;
    }

    @Override
    public String toString() {
        return name;
    }
}
