/*
 * Immutable record of the user's identity: passport details, phone, a list of emails, and a postal
 * address made of two lines, postcode, city, area and country. Every field is final and
 * package-private, and code in the same package reads the fields directly.
 */
package com.eldetra.app;

import java.util.ArrayList;

/**
 * The user's identity data: passport fields, phone, emails and address.
 */
public final class MyInfo {

    /*package*/ final String firstName;
    /*package*/ final String lastName;
    /*package*/ final String nationality;
    /*package*/ final String dateOfBirth;
    /*package*/ final String gender;
    /*package*/ final String dateOfExpiry;
    /*package*/ final String personalNumber;
    /*package*/ final String passportNumber;
    /*package*/ final String phone;
    /*package*/ final ArrayList<String> emails;
    /*package*/ final String address;
    /*package*/ final String address2;
    /*package*/ final String postcode;
    /*package*/ final String city;
    /*package*/ final String area;
    /*package*/ final String country;

    public MyInfo(
            String firstName,
            String lastName,
            String nationality,
            String dateOfBirth,
            String gender,
            String dateOfExpiry,
            String personalNumber,
            String passportNumber,
            String phone,
            ArrayList<String> emails,
            String address,
            String address2,
            String postcode,
            String city,
            String area,
            String country) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.nationality = nationality;
        this.dateOfBirth = dateOfBirth;
        this.gender = gender;
        this.dateOfExpiry = dateOfExpiry;
        this.personalNumber = personalNumber;
        this.passportNumber = passportNumber;
        this.phone = phone;
        // The list is stored as passed, so changes made through the caller's reference also show
        // here; final fixes only the reference.
        this.emails = emails;
        this.address = address;
        this.address2 = address2;
        this.postcode = postcode;
        this.city = city;
        this.area = area;
        this.country = country;
    }

}
