/*
 * Mapped superclass giving a versioned-entry domain a String id in column ID_, filled by
 * Hibernate's uuid2 generator with a UUID in its 36-character dashed text form when first saved.
 */
package com.alsazo.shared2.domain.base;

import com.alsazo.common2.annotation.IdhFormatter;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.GenericGenerator;

@MappedSuperclass
abstract public class StringIdEntryVersionDomain extends BaseEntryVersionDomain<String> {
	
	private String id;
	
	@Id
	@GeneratedValue(generator="uuid")
	@GenericGenerator(name="uuid", strategy="uuid2")
	@Column(name="ID_", length=36)
	@IdhFormatter(ID)
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
}
