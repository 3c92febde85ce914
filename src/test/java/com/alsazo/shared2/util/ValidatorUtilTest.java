/*
 * Tests ValidatorUtil's validators on CREATE and UPDATE ActionEvents. The fixtures are an Owner
 * with an id and a Dao that returns the shared O1 or O3 for ids 1 and 3, and null otherwise. P and
 * C are domains with an "owner" reference. A valid event returns null and an invalid one returns a
 * CodeMsg list. On UPDATE, the new entity's values are copied onto the old one. A submitted owner
 * that carries only an id is replaced by the Dao's instance, which assertSame confirms.
 */
package com.alsazo.shared2.util;

import static com.alsazo.shared2.type.ActionType.*;
import static org.junit.Assert.*;

import com.alsazo.common2.dto.CodeMsg;
import com.alsazo.shared2.domain.support.NameDescDomain;
import com.alsazo.shared2.domain.support.NameValueDomain;
import com.alsazo.shared2.domain.support.ProcessorDomain;
import com.alsazo.shared2.event.ActionEvent;
import com.alsazo.shared2.service.impl.ValidatorServiceImpl;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class ValidatorUtilTest {

	public static class Owner {
		private Long id;
		public Owner() {}
		Owner(Long id) { this.id = id; }
		public Long getId() { return id; }
	}

	static final Owner O1 = new Owner(1L), O3 = new Owner(3L);

	public static class Dao {
		/**
		 * Comparing a Long with an int literal unboxes it, so a null id throws
		 * NullPointerException. Returning the shared O1 and O3 lets tests check identity.
		 */
		public Owner get(Long id) { return id == 1 ? O1 : id == 3 ? O3 : null; }
	}

	public static class P extends NameDescDomain<Long> {
		private Owner owner;
		public Owner getOwner() { return owner; }
		public void setOwner(Owner o) { owner = o; }
	}

	public static class C extends NameValueDomain<Long> {
		private Owner owner;
		public Owner getOwner() { return owner; }
		public void setOwner(Owner o) { owner = o; }
	}

	public static class Pr extends ProcessorDomain<Long> {}

	final ValidatorServiceImpl v = new ValidatorServiceImpl();
	final Dao dao = new Dao();
	final List<CodeMsg> e = new ArrayList<CodeMsg>();

	static P p(String name, Long owner) {
		P p = new P();
		p.setName(name);
		// The owner is a new Owner carrying only the id and is never O1 itself, so assertSame on
		// O1 proves the Dao lookup replaced it.
		p.setOwner(owner == null ? null : new Owner(owner));
		return p;
	}

	/**
	 * A null list stays null so assertNull works. With no message source set on v, each entry
	 * prints as "CODE: CODE".
	 */
	static String codes(List<CodeMsg> l) {
		return l == null ? null : l.toString();
	}

	@Test
	public void nameDesc() {
		// A name of only spaces counts as missing.
		assertEquals("[REQUIRED: REQUIRED]", codes(ValidatorUtil.validateNameDesc(v, new ActionEvent<P, Long>(CREATE, p(" ", null)))));
		P old = p("old", null), n = p("new", null);
		old.setDescription("d");
		assertNull(ValidatorUtil.validateNameDesc(v, new ActionEvent<P, Long>(UPDATE, 1L, n, old)));
		// The name is copied, but old keeps description "d" because the new entity has none.
		assertEquals("new/d", old.getName() + "/" + old.getDescription());
	}

	@Test
	public void paramCreate() {
		P n = p("n", 1L);
		assertNull(ValidatorUtil.validateParam(v, new ActionEvent<P, Long>(CREATE, n), dao, "owner"));
		assertSame(O1, n.getOwner());
		assertEquals("[REQUIRED: REQUIRED]", codes(ValidatorUtil.validateParam(v, new ActionEvent<P, Long>(CREATE, p("n", null)), dao, "owner")));
		// Id 2 is unknown to the Dao, giving NOT_FOUND.
		assertEquals("[NOT_FOUND: NOT_FOUND]", codes(ValidatorUtil.validateParam(v, new ActionEvent<P, Long>(CREATE, p("n", 2L)), dao, "owner")));
	}

	@Test
	public void paramUpdate() {
		P old = p("old", 3L);
		assertNull(ValidatorUtil.validateParam(v, new ActionEvent<P, Long>(UPDATE, 1L, p("new", 1L), old), dao, "owner"));
		assertEquals("new", old.getName());
		// The update copies the name and replaces old's O3 with the Dao's O1.
		assertSame(O1, old.getOwner());
		assertEquals("[REQUIRED: REQUIRED]", codes(ValidatorUtil.validateParam(v, new ActionEvent<P, Long>(UPDATE, 1L, p("x", null), old), dao, "owner")));
		assertEquals("[NOT_FOUND: NOT_FOUND]", codes(ValidatorUtil.validateParam(v, new ActionEvent<P, Long>(UPDATE, 1L, p("x", 2L), old), dao, "owner")));
	}

	@Test
	public void config() {
		C n = new C(), old = new C();
		n.setName("n");
		n.setOwner(new Owner(1L));
		assertNull(ValidatorUtil.validateConfig(v, new ActionEvent<C, Long>(CREATE, n), dao, "owner"));
		// On create, a missing value becomes an empty string and the owner is swapped for O1.
		assertEquals("", n.getValue());
		assertSame(O1, n.getOwner());
		old.setOwner(O1);
		old.setValue("keep");
		assertNull(ValidatorUtil.validateConfig(v, new ActionEvent<C, Long>(UPDATE, 1L, n, old), dao, "owner"));
		// The update overwrites old's "keep" with the new empty value, giving "n/".
		assertEquals("n/", old.getName() + "/" + old.getValue());
	}

	@Test
	public void processor() {
		Pr n = new Pr(), old = new Pr();
		n.setName("n");
		// Without a class name, the processor is refused with REQUIRED.
		assertEquals("[REQUIRED: REQUIRED]", codes(ValidatorUtil.validateProcessor(v, new ActionEvent<Pr, Long>(CREATE, n))));
		n.setClassName("a.B");
		assertNull(ValidatorUtil.validateProcessor(v, new ActionEvent<Pr, Long>(UPDATE, 1L, n, old)));
		// The update copies both the name and the class name onto old.
		assertEquals("n/a.B", old.getName() + "/" + old.getClassName());
	}

	@Test
	public void updateDomainByIdOnUpdate() {
		P old = p("o", 3L);
		assertTrue(ValidatorUtil.updateDomainById(e, v, new ActionEvent<P, Long>(UPDATE, 1L, p(null, 1L), old), dao, "owner"));
		assertSame(O1, old.getOwner());
		// With no owner id, the default returns true and adds nothing. Passing true as the last
		// argument makes the missing id an error: false with REQUIRED.
		assertTrue(ValidatorUtil.updateDomainById(e, v, new ActionEvent<P, Long>(UPDATE, 1L, p(null, null), old), dao, "owner"));
		assertFalse(ValidatorUtil.updateDomainById(e, v, new ActionEvent<P, Long>(UPDATE, 1L, p(null, null), old), dao, "owner", true));
		// Unknown id 2 returns false with NOT_FOUND and leaves old's owner at O1, so e ends with
		// exactly those two entries.
		assertFalse(ValidatorUtil.updateDomainById(e, v, new ActionEvent<P, Long>(UPDATE, 1L, p(null, 2L), old), dao, "owner"));
		assertSame(O1, old.getOwner());
		assertEquals("[REQUIRED: REQUIRED, NOT_FOUND: NOT_FOUND]", e.toString());
	}
}
