/*
 * Declares data access for enrollment model meta beans: lookups by meta id or by model id, a full
 * listing, and deletion by model id.
 */
package com.ixtevo.registration.dao;

import com.jsbsoft.jtf.datasource.dao.CommonDAO;
import com.jsbsoft.jtf.datasource.exceptions.DataSourceException;
import com.ixtevo.registration.bean.EnrollmentModelMetaBean;

import java.util.Collection;

public interface EnrollmentModelMetaDAO extends CommonDAO<EnrollmentModelMetaBean> {
	public EnrollmentModelMetaBean getByMetaId(Long metaId) throws DataSourceException;
	public Collection<EnrollmentModelMetaBean> getAll() throws DataSourceException;
	public EnrollmentModelMetaBean getByModelId(Long modelId);
	public void deleteByModelId(Long modelId);

}
