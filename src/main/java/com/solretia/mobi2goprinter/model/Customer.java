package com.solretia.mobi2goprinter.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Customer of an order, with the delivery address when there is one.
 */
public class Customer extends OrderItem {

    private String firstName;
    private String lastName;
    private String phoneNumber;
    private Address address;

    public Customer() {
    }

    /**
     * Every key is optional. Absent and JSON null names and phone number stay null, because the
     * receipt tests them against null and prints them as they are. The address is JSON null for
     * pickup orders and then stays null too.
     */
    @Override
    public Object fromJSON(final String JSON) {
        try {
            JSONObject customerObject = new JSONObject(JSON);
            firstName = customerObject.isNull("first_name") ? null : customerObject.getString("first_name");
            lastName = customerObject.isNull("last_name") ? null : customerObject.getString("last_name");
            phoneNumber = customerObject.isNull("phone_number") ? null : customerObject.getString("phone_number");
            JSONObject addressObject = customerObject.optJSONObject("address");
            if (addressObject != null) {
                address = (Address) new Address().fromJSON(addressObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean hasAddress() {
        return address != null;
    }

    /**
     * Null when hasAddress is false.
     */
    public Address getAddress() {
        return address;
    }
}
