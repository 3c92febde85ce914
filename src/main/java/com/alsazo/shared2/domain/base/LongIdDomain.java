/*
 * Mapped superclass giving a domain a Long id in column ID_, generated by the provider's AUTO
 * strategy when the entity is first persisted; the ID name for its IdhFormatter is inherited.
 */
package com.alsazo.shared2.domain.base;

import com.alsazo.common2.annotation.IdhFormatter;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
abstract public class LongIdDomain extends BaseDomain<Long> {
	
	private Long id;
	
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID_")
	@IdhFormatter(ID)
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	
}
