/*
 * Applies incoming cache-invalidation JMS messages to the local cache, where the group string
 * property names the cache group and the object body is the key to drop.
 */
package com.alsazo.shared2.jms;

import com.alsazo.shared2.service.CacheService;

import java.io.Serializable;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

public class CacheDestroyerListener implements MessageListener {

	private CacheService cacheService;
	public void setCacheService(CacheService cacheService) {
		this.cacheService = cacheService;
	}

	@Override
	public void onMessage(final Message message) {
		if (message == null) return;
		try {
			// A message that is not an ObjectMessage fails this cast, and that or any JMS failure
			// is rethrown wrapped in a RuntimeException.
			ObjectMessage msg		= (ObjectMessage)message;
			String group			= msg.getStringProperty("group");
			Serializable key		= msg.getObject();
			// A null key clears the whole group, otherwise only that entry is removed
			if (key != null) {
				cacheService.localRemove(group, key);
			} else {
				cacheService.localClear(group);
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

}
