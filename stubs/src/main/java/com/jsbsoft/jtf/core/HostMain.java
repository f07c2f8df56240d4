/*
 * Stand-in for the CMS (host): plays the CMS for one request a run. It boots the core context and the
 * extension's context "enrollment", creates the missing tables, hands the request to the extension's
 * class that the CMS calls there and prints what came back as JSON.
 */
package com.jsbsoft.jtf.core;

import com.calrafen.extension.module.composant.ComposantAdministration;
import com.calrafen.extension.module.service.impl.beanexport.ServiceBeanExportPluginFiche;
import com.calrafen.extension.module.service.impl.beanimport.ServiceBeanImportPluginFiche;
import com.drarinor.batch.service.DeleteObsoleteDataService;
import com.drarinor.objetspartages.bean.MetatagBean;
import com.drarinor.objetspartages.om.FicheUniv;
import com.drarinor.objetspartages.processus.EnrollmentController;
import com.drarinor.objetspartages.processus.EnrollmentPluginInput;
import com.drarinor.objetspartages.processus.EnrollmentRegistrationProcessus;
import com.drarinor.objetspartages.services.ServiceMetatag;
import com.drarinor.objetspartages.servlet.EnrollmentExport;
import com.drarinor.utils.ContexteUtil;
import com.drarinor.utils.FicheUnivHelper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.ixtevo.service.impl.ServiceManager;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;
import javax.validation.ConstraintViolation;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

public class HostMain {

    public static final String USAGE = "usage: [USER=<code>] <request>\n"
        + "  /servlet/com.jsbsoft.jtf.core.SG?EXT=enrollment&PROC=INPUT_ENROLLMENT_FRONT&ACTION=<action>&...\n"
        + "  /servlet/com.jsbsoft.jtf.core.SG?PROC=SAISIE_FICHE&META_ID=<meta id>[&ACTION=ENREGISTRER|DUPLIQUER|ADD_ENROLLMENT|...]&...\n"
        + "  /servlet/enrollment/export?MODEL_ID=<model id>\n"
        + "  batch | menu | export <file> | import <file>";

    private static final ObjectMapper JSON = new ObjectMapper()
        .enable(SerializationFeature.INDENT_OUTPUT)
        .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        .registerModule(new SimpleModule().addSerializer(ConstraintViolation.class, new JsonSerializer<ConstraintViolation>() {
            @Override
            public void serialize(ConstraintViolation value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
                gen.writeString(value.getMessage());
            }
        }));

    public static void main(String[] args) throws IOException {
        String output = run(args);
        System.out.println(output);
        System.exit(output.startsWith("{") && JSON.readTree(output).has("exception") ? 1 : 0);
    }

    /**
     * Runs one request as the CMS would and gives back what is printed.
     */
    public static String run(String... args) {
        List<String> words = new ArrayList<>(List.of(args));
        String user = null;
        if (!words.isEmpty() && words.get(0).startsWith("USER=")) {
            user = words.remove(0).substring("USER=".length());
        }
        if (words.isEmpty()) {
            return USAGE;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        try (ClassPathXmlApplicationContext core = new ClassPathXmlApplicationContext("classpath:host/core-context.xml")) {
            ApplicationContextManager.clear();
            ApplicationContextManager.register(ApplicationContextManager.CORE, core);
            ResourceDatabasePopulator tables = new ResourceDatabasePopulator(new ClassPathResource("host/registration-schema.sql"),
                new ClassPathResource("enrollment/schema.sql"));
            tables.execute(core.getBean("dataSource", DataSource.class));
            try (ClassPathXmlApplicationContext extension = new ClassPathXmlApplicationContext(new String[] {"classpath:enrollment/enrollment-context.xml"}, core)) {
                ApplicationContextManager.register("enrollment", extension);
                ContexteUtil.setUser(user);
                handle(words, result);
            } catch (Exception e) {
                result.put("exception", e.getClass().getSimpleName());
                result.put("message", e.getMessage());
                if (ExceptionUtils.getRootCause(e) != e) {
                    result.put("cause", ExceptionUtils.getRootCauseMessage(e));
                }
            }
        } finally {
            ApplicationContextManager.clear();
        }
        try {
            return JSON.writeValueAsString(result);
        } catch (IOException e) {
            return String.format("{\"exception\": \"%s\", \"message\": \"%s\"}", e.getClass().getSimpleName(), e.getMessage());
        }
    }

    private static void handle(List<String> words, Map<String, Object> result) throws Exception {
        String request = words.get(0);
        if ("batch".equals(request)) {
            List<String> executed = new ArrayList<>();
            for (Map.Entry<String, DeleteObsoleteDataService> batch : ApplicationContextManager.getAllBeansOfType(DeleteObsoleteDataService.class).entrySet()) {
                batch.getValue().execute();
                executed.add(batch.getKey());
            }
            result.put("executed", executed);
        } else if ("menu".equals(request)) {
            List<String> menu = new ArrayList<>();
            for (Map.Entry<String, ComposantAdministration> component : ApplicationContextManager.getAllBeansOfType(ComposantAdministration.class).entrySet()) {
                if (component.getValue().isVisible(ContexteUtil.getContexteUniv().getAutorisation())) {
                    menu.add(component.getKey());
                }
            }
            result.put("menu", menu);
        } else if ("export".equals(request) && words.size() > 1) {
            for (ServiceBeanExportPluginFiche service : ApplicationContextManager.getAllBeansOfType(ServiceBeanExportPluginFiche.class).values()) {
                service.exportTo(new File(words.get(1)));
            }
            result.put("exported", words.get(1));
        } else if ("import".equals(request) && words.size() > 1) {
            for (ServiceBeanImportPluginFiche service : ApplicationContextManager.getAllBeansOfType(ServiceBeanImportPluginFiche.class).values()) {
                service.importFrom(new File(words.get(1)));
            }
            result.put("imported", words.get(1));
        } else if (request.startsWith(EnrollmentExport.URL_EXPORT)) {
            httpRequest(request, result);
        } else if (request.startsWith("/servlet/com.jsbsoft.jtf.core.SG?")) {
            InfoBean infoBean = new InfoBean();
            infoBean.putAll(parameters(request));
            if ("SAISIE_FICHE".equals(infoBean.get("PROC"))) {
                contentEdit(infoBean, result);
            } else {
                result.put("result", new EnrollmentRegistrationProcessus(infoBean).traiterAction());
                screen(infoBean, result);
            }
        } else {
            result.put("exception", "UnknownRequest");
            result.put("message", USAGE);
        }
    }

    /**
     * The content edit screen: the form is opened, saved, or one of the plugin's buttons is pressed.
     */
    private static void contentEdit(InfoBean infoBean, Map<String, Object> result) throws Exception {
        Long metaId = Long.valueOf(infoBean.get("META_ID", String.class));
        ServiceMetatag serviceMetatag = ServiceManager.getServiceForBean(MetatagBean.class);
        MetatagBean meta = serviceMetatag.getById(metaId);
        FicheUniv fiche = FicheUnivHelper.getFicheParIdMeta(metaId);
        EnrollmentController controller = ApplicationContextManager.getBean("enrollment", EnrollmentController.ID_BEAN, EnrollmentController.class);
        EnrollmentPluginInput pluginInput = ApplicationContextManager.getBean("enrollment", "enrollmentPluginInput", EnrollmentPluginInput.class);
        String action = infoBean.get("ACTION", String.class);
        boolean active = controller.isActive(fiche.getClass().getName());
        result.put("plugin", active);
        try {
            if (StringUtils.isBlank(action)) {
                if (active) {
                    controller.preparerPrincipal(infoBean, fiche, meta);
                }
            } else if ("ENREGISTRER".equals(action) || "DUPLIQUER".equals(action)) {
                if (active) {
                    controller.traiterPrincipal(infoBean, fiche, meta);
                }
            } else {
                pluginInput.traiterAction(infoBean, fiche, meta);
            }
        } finally {
            result.put("infoBean", new TreeMap<>(infoBean));
        }
    }

    private static void httpRequest(String request, Map<String, Object> result) throws Exception {
        EnrollmentExport export = ApplicationContextManager.getBean("enrollment", "enrollmentExport", EnrollmentExport.class);
        MockMvc mockMvc = MockMvcBuilders.standaloneSetup(export).build();
        MockHttpServletRequestBuilder get = MockMvcRequestBuilders.get(StringUtils.substringBefore(request, "?"));
        for (Map.Entry<String, String> parameter : parameters(request).entrySet()) {
            get.param(parameter.getKey(), parameter.getValue());
        }
        MockHttpServletResponse response = mockMvc.perform(get).andReturn().getResponse();
        result.put("status", response.getStatus());
        Map<String, Object> headers = new TreeMap<>();
        for (String name : response.getHeaderNames()) {
            headers.put(name, response.getHeader(name));
        }
        result.put("headers", headers);
        result.put("body", response.getContentAsString(StandardCharsets.UTF_8));
    }

    private static void screen(InfoBean infoBean, Map<String, Object> result) {
        result.put("screen", infoBean.getEcranLogique());
        result.put("title", infoBean.getTitreEcran());
        result.put("errors", infoBean.getMessagesErreur());
        result.put("redirect", infoBean.getEcranRedirection());
        result.put("infoBean", new TreeMap<>(infoBean));
    }

    private static Map<String, String> parameters(String request) {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (String pair : StringUtils.split(StringUtils.substringAfter(request, "?"), '&')) {
            String value = StringUtils.substringAfter(pair, "=");
            parameters.put(URLDecoder.decode(StringUtils.substringBefore(pair, "="), StandardCharsets.UTF_8),
                URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return parameters;
    }
}
