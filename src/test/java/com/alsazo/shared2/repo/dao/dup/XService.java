/*
 * A service interface named "x", the same name both DAO interfaces here declare.
 */
package com.alsazo.shared2.repo.dao.dup;

@com.alsazo.common2.annotation.IdhService(name = "x")
public interface XService {
}
