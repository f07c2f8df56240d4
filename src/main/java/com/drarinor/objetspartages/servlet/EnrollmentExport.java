/*
 * Serves a GET download that writes every registration of one enrollment model as a
 * semicolon-separated CSV file. doGet checks the caller's management permission and a numeric
 * MODEL_ID, then edit rights on the model's meta, before sending the file name, content type and
 * rows. getCsvHeader and getCsvData walk the same descriptor's action keys and the same configured
 * field lists from getFields, and keep only fields whose label message is non-blank, so each value
 * lands under its column. Errors are logged and answered with 404 while the response is still
 * uncommitted.
 */
package com.drarinor.objetspartages.servlet;

import com.jsbsoft.jtf.exception.ErreurActionNonAutorisee;
import com.jsbsoft.jtf.lang.CharEncoding;
import com.ixtevo.registration.bean.AbstractEnrollmentRegistrationData;
import com.ixtevo.registration.bean.DefaultEnrollmentModel;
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
import com.drarinor.objetspartages.processus.EnrollmentProcessHelper;
import com.drarinor.objetspartages.service.EnrollmentService;
import com.drarinor.objetspartages.util.EnrollmentUtil;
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
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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

    /**
     * Path that the request mapping on doGet binds to.
     */
    public static final String URL_EXPORT = "/servlet/enrollment/export";

    private static final Logger LOG = LoggerFactory.getLogger(EnrollmentExport.class);

    /**
     * Comma-separated field list read from "enrollment.export.fields"; getFields returns it for
     * any data class without its own list.
     */
    public Collection<String> getDefaultFields(){
        return Arrays.asList(StringUtils.split(PropertyHelper.getExtensionProperty(EnrollmentUtil.ID_EXTENSION, "enrollment.export.fields"), ","));
    }

    @RequestMapping(value = URL_EXPORT, method = RequestMethod.GET)
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final EnrollmentService enrollmentService = (EnrollmentService)ServiceManager.getServiceForBean(SimpleEnrollmentBean.class);
        final AutorisationBean autorisationBean = ContexteUtil.getContexteUniv().getAutorisation();
        final boolean hasRights = autorisationBean != null && autorisationBean.possedePermission(EnrollmentComponent.getManagementPermission());
        // isNumeric is false for null, empty, signed or decimal text, so only plain digit strings
        // reach parseLong.
        final Long modelId = StringUtils.isNumeric(req.getParameter("MODEL_ID")) ? Long.parseLong(req.getParameter("MODEL_ID")) : null;

        // A missing id and a missing permission (or no signed-in user) both answer the same 404.
        if (modelId == null || !hasRights) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        try {
            // Get the model as a DefaultEnrollmentModel
            final DefaultEnrollmentModel model = (DefaultEnrollmentModel) enrollmentService.getModel(modelId);
            final Long idMeta = enrollmentService.getMetaIdForModel(model);
            // Edit rights are checked on the meta id that owns the model, not on the model; a
            // refusal throws and ends in the 404 below.
            if (!EnrollmentProcessHelper.canEditContent(idMeta)) {
                throw new ErreurActionNonAutorisee(MessageHelper.getCoreMessage("BO_OPERATION_INTERDITE"));
            }

            // Registrations are loaded here for the rows, and loaded again by getFileName and by
            // getCsvHeader for each action.
            final Collection<Registration> registrations = enrollmentService.getRegistrations(modelId);

            // Build CSV Writer
            resp.setHeader("Content-Disposition", String.format("attachment;filename=\"%s\"", getFileName(model)));
            // Type and encoding are set before resp.getWriter() is first called, since the servlet
            // writer takes its charset at that moment.
            resp.setContentType("text/csv");
            resp.setCharacterEncoding(CharEncoding.DEFAULT.toLowerCase());

            // With withHeader the printer writes the header row as soon as it is built; closing it
            // at the end of the try flushes the writer.
            try (CSVPrinter csvWriter = new CSVPrinter(resp.getWriter(), CSVFormat.RFC4180.withHeader(getCsvHeader(model)).withDelimiter(';'))) {
                for (final Registration currentRegistration : registrations) {
                    // Values are matched to the header by position: both keep the fields that have
                    // a non-blank label.
                    List<String> csvData = getCsvData(currentRegistration, model);
                    // A null entry, from a field the data bean lacks, is printed as an empty cell.
                    csvWriter.printRecord(csvData);
                }
            }
        } catch (Exception e) {
            // Logged before the status choice, so failures after the first bytes are sent still
            // leave a trace.
            LOG.error("Une erreur est survenue lors de l'export des inscriptions", e);
            // Any failure (wrong model type, forbidden operation, export error) answers resource not found,
            // unless the file is already under way and its status sent
            if (!resp.isCommitted()) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }
    }

    /**
     * The key is "enrollment.export.fields." plus the given name, e.g. name n reads
     * "enrollment.export.fields.n"; a blank or missing value falls back to getDefaultFields.
     */
    private Collection<String> getFields(String name) {
        final String fields = PropertyHelper.getExtensionProperty(EnrollmentUtil.ID_EXTENSION, "enrollment.export.fields." + name);

        if (StringUtils.isBlank(fields)) {
            return getDefaultFields();
        } else {
            return Arrays.asList(StringUtils.split(fields, ","));
        }
    }

    /**
     * Builds "<today as yyyy-MM-dd> - <title> - Export.csv" from the "enrollmentAction" data of
     * the first registration. With no registrations next() throws, so doGet answers 404 before any
     * header is sent.
     */
    private String getFileName(final Model model) throws Exception{
        final EnrollmentService enrollmentService = (EnrollmentService)ServiceManager.getServiceForBean(SimpleEnrollmentBean.class);
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        final Registration registration = enrollmentService.getRegistrations(model.getId()).iterator().next();
        final AbstractEnrollmentRegistrationData registrationData = (AbstractEnrollmentRegistrationData)registration.getDataByAction().get("enrollmentAction");

        return String.format("%s - %s - Export.csv", sdf.format(new Date()), registrationData.getTitle());
    }

    /**
     * For each action of the model's descriptor, the data class comes from the first registration,
     * not from each row. Its uncapitalized simple name, passed through
     * translateUppercaseToUnderscore, selects the field list and prefixes each label key as
     * "<class>.<field>".
     */
    private String[] getCsvHeader(final Model model) throws Exception {
        final List<String> csvHeader = new ArrayList<>();
        final ModelDescriptor modelDescriptor = ModelDescriptorUtils.getModelDescriptor(model.getModelDescriptorId());

        final Set<String> actions = modelDescriptor.getActions().keySet();
        for (final String currentActionId : actions) {
            // The service lookup and the first-registration query run once per action.
            final EnrollmentService enrollmentService = (EnrollmentService)ServiceManager.getServiceForBean(SimpleEnrollmentBean.class);
            final Registration registration =  enrollmentService.getRegistrations(model.getId()).iterator().next();
            final RegistrationData registrationData = registration.getDataByAction().get(currentActionId);
            // If the first registration has no data for this action, get returns null and getClass
            // throws, which doGet turns into 404.
            final String className = StringUtils.uncapitalize(registrationData.getClass().getSimpleName());

            Collection<String> fields = getFields(NamingStrategyHelper.translateUppercaseToUnderscore(className));

            for (final String currentField : fields) {
                final String header = MessageHelper.getExtensionMessage(EnrollmentUtil.ID_EXTENSION,
                        String.format("%s.%s",
                                NamingStrategyHelper.translateUppercaseToUnderscore(className),
                                NamingStrategyHelper.translateUppercaseToUnderscore(currentField)));

                if (StringUtils.isNotBlank(header)) {
                    csvHeader.add(header);
                }
            }
        }

        // An array, because withHeader takes the column names as varargs.
        return csvHeader.toArray(new String[0]);
    }

    /**
     * Builds one row for a registration. It reads that registration's own data class per action
     * and applies the same field lists and label filter as getCsvHeader.
     */
    private List<String> getCsvData(final Registration currentRegistration, final Model model) throws Exception {
        final List<String> csvData = new ArrayList<>();
        final ModelDescriptor modelDescriptor = ModelDescriptorUtils.getModelDescriptor(model.getModelDescriptorId());
        final Set<String> actions = modelDescriptor.getActions().keySet();

        for (final String currentActionId : actions) {
            final RegistrationData registrationData = currentRegistration.getDataByAction().get(currentActionId);
            // BeanUtils.describe maps each readable property name to its value as a string.
            // Configured fields with no label are skipped, as in getCsvHeader; with no such
            // property the value is empty.
            final Map<String, String> properties = BeanUtils.describe(registrationData);
            final String className = StringUtils.uncapitalize(registrationData.getClass().getSimpleName());

            Collection<String> fields = getFields(NamingStrategyHelper.translateUppercaseToUnderscore(className));

            for (final String currentField : fields) {
                if (StringUtils.isNotBlank(MessageHelper.getExtensionMessage(EnrollmentUtil.ID_EXTENSION, String.format("%s.%s",
                        NamingStrategyHelper.translateUppercaseToUnderscore(className), NamingStrategyHelper.translateUppercaseToUnderscore(currentField))))) {
                    // Fields are looked up by their configured spelling, which must match the
                    // bean's property name.
                    csvData.add(properties.get(currentField));
                }
            }
        }

        return  csvData;
    }
}
