/*
 * Publishes cache-invalidation messages to the JmsTemplate's default destination as an
 * ObjectMessage whose group property and object body match what CacheDestroyerListener reads.
 */
package com.alsazo.shared2.jms;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

public class CacheDestroyerSender {

	private JmsTemplate jmsTemplate;
	public void setJmsTemplate(JmsTemplate jmsTemplate) {
		this.jmsTemplate = jmsTemplate;
	}
	
	/**
	 * Pass a null key to make receiving listeners clear the whole group instead of a single entry.
	 */
	public void send(final String group, final Serializable key) {
		jmsTemplate.send(new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				ObjectMessage msg	= session.createObjectMessage();
				msg.setStringProperty("group", group);
				msg.setObject(key);
				return msg;
			}
		});
	}
	
}
