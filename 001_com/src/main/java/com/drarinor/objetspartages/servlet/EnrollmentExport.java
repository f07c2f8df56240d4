/*
 * Serves a GET download that writes the registrations of one enrollment model as a
 * semicolon-separated CSV file. doGet checks the model id and the management permission, then
 * builds a file name and a header row, and writes one record per registration. Columns follow the
 * model descriptor's actions in key order. For each action, the field list is read from the
 * enrollment extension properties, keyed by the data class name, and a field is kept only when a
 * label message exists for it. getCsvHeader and getCsvData apply the same filter, so each value
 * stays under its label.
 */
package com.drarinor.objetspartages.servlet;

import com.jsbsoft.jtf.lang.CharEncoding;
import com.ixtevo.registration.bean.AbstractEnrollmentRegistrationData;
import com.ixtevo.registration.bean.Model;
import com.ixtevo.registration.bean.ModelDescriptor;
import com.ixtevo.registration.bean.Registration;
import com.ixtevo.registration.bean.RegistrationData;
import com.ixtevo.registration.bean.SimpleEnrollmentBean;
import com.ixtevo.registration.utils.ModelDescriptorUtils;
import com.ixtevo.service.impl.ServiceManager;
import com.calrafen.core.config.MessageHelper;
import com.calrafen.core.config.PropertyHelper;
import com.calrafen.extension.module.component.EnrollmentComponent;
import com.drarinor.objetspartages.om.AutorisationBean;
import com.drarinor.objetspartages.service.EnrollmentService;
import com.drarinor.utils.ContexteUtil;
import com.drarinor.utils.json.NamingStrategyHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class EnrollmentExport {

    public static final String URL_EXPORT = "/servlet/enrollment/export";

    private static final Logger LOG = LoggerFactory.getLogger(EnrollmentExport.class);

    /**
     * Fallback field list read from "enrollment.export.fields". StringUtils.split drops empty
     * tokens but keeps spaces, so "title,,date" gives "title" and "date", while "title, date"
     * gives "title" and " date".
     */
    public Collection<String> getDefaultFields() {
        return Arrays.asList(StringUtils.split(PropertyHelper.getExtensionProperty("enrollment", "enrollment.export.fields" ), ","));
    }

    @SneakyThrows
    @RequestMapping(value= URL_EXPORT, method= RequestMethod.GET)
    protected void doGet(HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        final EnrollmentService enrollmentService = ServiceManager.getServiceForBean(SimpleEnrollmentBean.class);
        final AutorisationBean autorisationBean = ContexteUtil.getContexteUniv().getAutorisation();
        // A missing authorization bean counts as having no rights.
        final boolean hasRights = autorisationBean != null && autorisationBean.possedePermission(EnrollmentComponent.getManagementPermission());
        // isNumeric accepts digits only, so a missing, empty or signed value such as "-3" yields
        // null, and the request gets the same 404 as a user without rights.
        final Long modelId = StringUtils.isNumeric(req.getParameter("MODEL_ID")) ? Long.valueOf(req.getParameter("MODEL_ID")) : null;
        if (modelId == null || !hasRights) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            final Model model = enrollmentService.getModel(modelId);
            final Collection<Registration> registrations = enrollmentService.getRegistrations(modelId);
            // The file name is built before any body is written, so a failure here still leaves
            // the response uncommitted and able to send a 404.
            resp.setHeader("Content-Disposition", String.format("attachment;filename=\"%s\"", getFileName(model)));
            resp.setContentType("text/csv");
            // The encoding must be set before resp.getWriter() is first called, or the writer
            // keeps the container's default charset.
            resp.setCharacterEncoding(CharEncoding.DEFAULT.toLowerCase());
            // Generation du fichier CSV
            try(CSVPrinter printer = new CSVPrinter(resp.getWriter(), CSVFormat.RFC4180.withHeader(getCsvHeader(model)).withDelimiter(';'))) {
                // The CSVPrinter writes the header row when it is created, then one record per
                // registration. Closing it also closes the response writer.
                for(final Registration currentRegistration : registrations) {
                    final List<String> csvData = getCsvData(currentRegistration, model);
                    printer.printRecord(csvData);
                }
            }
        } catch (final Exception e) {
            LOG.error("Une erreur est survenue lors de l'export des inscriptions", e);
            // Any failure while loading answers 404; once the file is under way the status is sent.
            if (!resp.isCommitted()) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }
    }

    /**
     * Field list for one data class, read from the key "enrollment.export.fields.<name>". A blank
     * or missing value falls back to the default list.
     */
    private Collection<String> getFields(final String name) {
        final String fields = PropertyHelper.getExtensionProperty("enrollment", "enrollment.export.fields." + name);
        if(StringUtils.isBlank(fields)) {
            return getDefaultFields();
        }
        return Arrays.asList(StringUtils.split(fields, ","));
    }

    private String getFileName(final Model model) throws Exception {
        final EnrollmentService enrollmentService = ServiceManager.getServiceForBean(SimpleEnrollmentBean.class);
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The title comes from the first registration's "enrollmentAction" data. With no
        // registrations, next() throws NoSuchElementException, which doGet turns into a 404.
        final Registration registration = enrollmentService.getRegistrations(model.getId()).iterator().next();
        final AbstractEnrollmentRegistrationData registrationData = (AbstractEnrollmentRegistrationData) registration.getDataByAction().get("enrollmentAction");
        // The result is today's date as yyyy-MM-dd, then the title, then " - Export.csv".
        return String.format("%s - %s - Export.csv", sdf.format(new Date()), registrationData.getTitle());
    }

    private String[] getCsvHeader(final Model model) throws Exception {
        final List <String> csvHeader = new ArrayList<>();
        final ModelDescriptor modelDescriptor = ModelDescriptorUtils.getModelDescriptor(model.getModelDescriptorId());
        // Data classes are taken from the first registration only, so the headers assume every
        // registration holds the same data type for each action.
        for(final String currentActionId : modelDescriptor.getActions().keySet()) {
            final EnrollmentService enrollmentService = ServiceManager.getServiceForBean(SimpleEnrollmentBean.class);
            final Registration registration = enrollmentService.getRegistrations(model.getId()).iterator().next();
            final RegistrationData registrationData = registration.getDataByAction().get(currentActionId);
            // For example, a class named ContactData becomes "contactData" before it is translated
            // into the property and message key prefix.
            final String className = StringUtils.uncapitalize(registrationData.getClass().getSimpleName());

            final Collection<String> fields = getFields(NamingStrategyHelper.translateUppercaseToUnderscore(className));
            for(final String currentField : fields) {
                final String header = MessageHelper.getExtensionMessage("enrollment", String.format("%s.%s", NamingStrategyHelper.translateUppercaseToUnderscore(className), NamingStrategyHelper.translateUppercaseToUnderscore(currentField)) );
                // Fields without a label get no column. getCsvData skips exactly these fields so
                // the columns stay aligned.
                if(StringUtils.isNotBlank(header)) {
                    csvHeader.add(header);
                }
            }
        }
        return csvHeader.toArray(new String[0]);
    }

    private List<String> getCsvData(Registration currentRegistration, final Model model) throws Exception {
        final List <String> csvData = new ArrayList<>();
        final ModelDescriptor modelDescriptor = ModelDescriptorUtils.getModelDescriptor(model.getModelDescriptorId());
        for(final String currentActionId : modelDescriptor.getActions().keySet()) {
            final RegistrationData registrationData = currentRegistration.getDataByAction().get(currentActionId);
            // describe turns each readable bean property into a String keyed by property name, so
            // configured field names must match bean property names exactly.
            final Map<String, String> properties = BeanUtils.describe(registrationData);
            final String className = StringUtils.uncapitalize(registrationData.getClass().getSimpleName());
            final Collection<String> fields = getFields(NamingStrategyHelper.translateUppercaseToUnderscore(className));
            for(final String currentField : fields) {
                // A configured field is written only if it has a column label, as in getCsvHeader. Values are
                // the strings returned by BeanUtils.describe, empty when the bean has no such property.
                if(StringUtils.isNotBlank(MessageHelper.getExtensionMessage("enrollment", String.format("%s.%s", NamingStrategyHelper.translateUppercaseToUnderscore(className), NamingStrategyHelper.translateUppercaseToUnderscore(currentField))))) {
                    csvData.add(properties.get(currentField));
                }
            }
        }
        // The record has as many values as the header has labels only when this registration has
        // the same data classes as the first registration.
        return csvData;
    }
}
