/*
 * A second SysParam DAO interface named "x", the same name as XOneDao.
 */
package com.alsazo.shared2.repo.dao.dup;

@com.alsazo.common2.annotation.IdhDao(domainClass = com.alsazo.shared2.domain.SysParam.class, name = "x")
public interface XTwoDao {
}
