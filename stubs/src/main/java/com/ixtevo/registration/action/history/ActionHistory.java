/** Stand-in for the registration framework: what one execution of an action left (date and state). */
package com.ixtevo.registration.action.history;

import com.ixtevo.registration.bean.RegistrationState;

import java.io.Serializable;
import java.util.Date;

/**
 * History of one execution of an action.
 */
public class ActionHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date creationDate;

    private RegistrationState state;

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public RegistrationState getState() {
        return state;
    }

    public void setState(RegistrationState state) {
        this.state = state;
    }
}
