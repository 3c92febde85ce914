/*
 * JPA embeddable value for postal and contact details: address, city, province, region, country,
 * zip code, person, email and phone. It has no table or id of its own; its nine properties become
 * columns of the table of whichever entity embeds it. The column mappings sit on the getters, and
 * every field starts null.
 */
package com.alsazo.shared2.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class Contact implements Serializable {

	/**
	 * Java serialization compares this value when reading; a mismatch rejects the stream.
	 */
	private static final long serialVersionUID = 1L;

	private String address;

	@Column(name="address")
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}

	private String city;

	@Column(name="city")
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}

	private String country;

	@Column(name="country")
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}

	private String email;

	@Column(name="email")
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}

	private String person;

	@Column(name="person")
	public String getPerson() {
		return person;
	}
	public void setPerson(String person) {
		this.person = person;
	}

	private String phone;

	@Column(name="phone")
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}

	private String province;

	@Column(name="province")
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}

	private String region;

	@Column(name="region")
	public String getRegion() {
		return region;
	}
	public void setRegion(String region) {
		this.region = region;
	}

	private String zipCode;

	/**
	 * The only property whose column name differs from its Java name, written in snake case.
	 */
	@Column(name="zip_code")
	public String getZipCode() {
		return zipCode;
	}
	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

}
