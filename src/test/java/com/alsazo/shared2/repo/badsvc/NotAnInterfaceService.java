/*
 * Marked as a service but declared as a class, so scanning its package fails.
 */
package com.alsazo.shared2.repo.badsvc;

import com.alsazo.common2.annotation.IdhService;

@IdhService
public class NotAnInterfaceService {
}
