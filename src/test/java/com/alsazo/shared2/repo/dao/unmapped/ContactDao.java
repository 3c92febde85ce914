/*
 * Declares an empty DAO interface bound to Contact, with no methods and no audit annotation.
 */
package com.alsazo.shared2.repo.dao.unmapped;

@com.alsazo.common2.annotation.IdhDao(domainClass = com.alsazo.shared2.domain.Contact.class)
public interface ContactDao {
}
