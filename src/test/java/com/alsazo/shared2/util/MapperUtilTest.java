/*
 * Checks that MapperUtil.contact copies onto the old Contact only the fields the new one has set,
 * and returns the old instance. In the example, email stays "e" because the new contact has none,
 * and phone stays null on both.
 */
package com.alsazo.shared2.util;

import static org.junit.Assert.*;

import com.alsazo.shared2.domain.Contact;
import org.junit.Test;

public class MapperUtilTest {

	@Test
	public void contactCopiesOnlyNonNull() {
		Contact n = new Contact(), o = new Contact();
		n.setCity("C");
		n.setZipCode("Z");
		o.setCity("old");
		o.setEmail("e");
		assertSame(o, MapperUtil.contact(n, o));
		assertEquals("C/Z/e/null", o.getCity() + "/" + o.getZipCode() + "/" + o.getEmail() + "/" + o.getPhone());
	}
}
