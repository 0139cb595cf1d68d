/*
 * Holds one contact record bound by Jackson from JSON, with snake_case keys mapped onto fields and
 * unknown keys ignored. The multi-valued parts (phone numbers, emails, addresses, occupations,
 * organizations) are plain string arrays. Each getter and setter reads or stores the field
 * reference directly, so a caller that changes a returned array changes the stored one.
 */
package com.selrenix.valocloud.model.metadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selrenix.valocloud.model.BaseModel;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, so extra server fields do not
 * break reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Contact extends BaseModel {

    @JsonProperty("first_name")
    private String firstName;

    @JsonProperty("full_name")
    private String fullName;

    @JsonProperty("last_name")
    private String lastName;

    /**
     * The singular field name maps the plural key phone_numbers; the getter and setter keep the
     * singular name.
     */
    @JsonProperty("phone_numbers")
    private String[] phoneNumber;

    @JsonProperty("emails")
    private String[] emails;

    @JsonProperty("addresses")
    private String[] addresses;

    /**
     * Birthday stays as the raw string from JSON; nothing here parses it as a date.
     */
    @JsonProperty("birthday")
    private String birthday;

    @JsonProperty("occupations")
    private String[] occupations;

    @JsonProperty("organizations")
    private String[] organizations;

    @JsonProperty("photo")
    private String photo;


    public String getFirstName() {
        return firstName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * A key absent from the JSON leaves the array null rather than empty, so callers must check
     * for null.
     */
    public String[] getPhoneNumber() {
        return phoneNumber;
    }

    public String[] getEmails() {
        return emails;
    }

    public String[] getAddresses() {
        return addresses;
    }

    public String getBirthday() {
        return birthday;
    }

    public String[] getOccupations() {
        return occupations;
    }

    public String[] getOrganizations() {
        return organizations;
    }

    public String getPhoto() {
        return photo;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhoneNumber(String[] phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setEmails(String[] emails) {
        this.emails = emails;
    }

    public void setAddresses(String[] addresses) {
        this.addresses = addresses;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setOccupations(String[] occupations) {
        this.occupations = occupations;
    }

    public void setOrganizations(String[] organizations) {
        this.organizations = organizations;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
