/*
 * Adds an event-scoped uniqueness check on email and pec, and a lookup by registration id.
 */
package com.ixtevo.registration.dao;

import com.jsbsoft.jtf.datasource.dao.CommonDAO;
import com.ixtevo.registration.bean.SimpleEnrollmentBean;

public interface SimpleEnrollmentDao extends CommonDAO<SimpleEnrollmentBean> {

	boolean isUnique(Long eventId, String email, String pec);

	SimpleEnrollmentBean getByRegistrationId(Long registrationId);

}
