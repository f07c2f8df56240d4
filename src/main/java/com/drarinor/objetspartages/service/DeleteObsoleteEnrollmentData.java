/*
 * Purges enrollment records older than a configurable number of months. execute reads the delay
 * from the "enrollment" properties, with 12 as the default. It takes midnight, in the system zone,
 * of the date that many months before today, asks the injected EnrollmentService for the records
 * before that instant and deletes each one. setEnrollmentService must be called before execute.
 */
package com.drarinor.objetspartages.service;

import com.ixtevo.registration.bean.SimpleEnrollmentBean;
import com.calrafen.core.config.PropertyHelper;
import com.drarinor.batch.service.DeleteObsoleteDataService;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteObsoleteEnrollmentData  implements DeleteObsoleteDataService {

    private static final Logger LOG = LoggerFactory.getLogger(DeleteObsoleteEnrollmentData.class);

    private EnrollmentService enrollmentService;

    public void execute() {
        LOG.info("Exécution du script de nettoyage des données d'inscription.");

        //Calcul de la date appliquée.
        int months = PropertyHelper.getPropertyAsInt("enrollment", "registration.purge.delay.month", 12);
        // With a delay of 12 and a run on 15 March, the pivot is 15 March of the previous year;
        // minusMonths clamps to the last valid day, so 29 February minus 12 months gives 28
        // February.
        LocalDate pivotDate= LocalDate.now().minusMonths(months);

        //Récupération de toutes les demandes antérieures à la date à appliquer.
        AtomicInteger count= new AtomicInteger(0);
        try {
            // The Date is the start of the pivot day in the system default zone, so the time of
            // day the job runs does not move the cutoff.
            final Collection<SimpleEnrollmentBean> enrollments = enrollmentService.getRegistrationsBeforeDate(Date.from(pivotDate.atStartOfDay(ZoneId.systemDefault()).toInstant()));
            enrollments.forEach(enrollment -> {
                enrollmentService.deleteRegistration(enrollment);
                count.incrementAndGet();
            });
        } finally {
            LOG.info("  - Nombre de demandes d'inscription supprimées : {}", count.get());
        }
    }

    public void setEnrollmentService(EnrollmentService enrollmentService) {
        this.enrollmentService = enrollmentService;
    }
}
