package com.sk.bds.core.module.streaming.jpa.utility;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Holds the one SessionFactory of the module, built from hibernate.cfg.xml
 */
public class HibernateUtil {
	private static SessionFactory sessionFactory;

	/**
	 * Synchronized so that concurrent first calls build a single factory. configure() reads
	 * hibernate.cfg.xml from the classpath. If the build throws, the field stays null and the next
	 * call tries again.
	 */
	public static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			sessionFactory = new Configuration().configure().buildSessionFactory();
		}
		return sessionFactory;
	}
}
