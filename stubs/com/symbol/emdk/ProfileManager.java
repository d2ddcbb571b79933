/*
 * Stand-in for the device's EMDK profile manager (com.symbol.emdk), which applies MX profiles on a
 * managed device and which no package registry serves. Only the members this project calls, plus
 * the access record that the device-service stand-ins consult.
 *
 * processProfile applies the document (a null document: the named profile of the app's
 * assets/EMDKConfig.xml) and answers CHECK_XML with the applied document, in which each parm or
 * characteristic that could not be applied is replaced by a parm-error or characteristic-error.
 * AccessMgr records which caller package may use which ServiceIdentifier; AppMgr checks the APK
 * or the installed package; FileMgr copies for real; PowerMgr records and logs a reboot request.
 */
package com.symbol.emdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ProfileManager {
    private static final Logger logger = LoggerFactory.getLogger("MX-Device");

    public enum PROFILE_FLAG {
        SET,
    }

    private final Context context;
    private final AtomicInteger running = new AtomicInteger();

    ProfileManager(Context context) {
        this.context = context;
    }

    /** What the device could not apply: a parm (by its element) or the whole characteristic. */
    private static class MxError extends Exception {
        final Element parm;

        MxError(Element parm, String desc) {
            super(desc);
            this.parm = parm;
        }
    }

    public boolean isPreviousRequestPending() {
        return running.get() > 0;
    }

    public EMDKResults processProfile(String profileName, PROFILE_FLAG flag, String[] extraData) {
        running.incrementAndGet();
        try {
            String xml = extraData == null || extraData.length == 0 ? null : extraData[0];
            Element profile;
            try {
                profile = xml != null ? parse(xml).getDocumentElement() : namedProfile(profileName);
            } catch (Exception e) {
                logger.warn("Profile <{}> unreadable: {}", profileName, e.getMessage());
                return new EMDKResults(EMDKResults.STATUS_CODE.FAILURE, String.valueOf(e.getMessage()));
            }
            if (profile == null) {
                profile = parse("<characteristic type=\"Profile\"><characteristic-error type=\"Profile\" desc=\""
                        + TextUtils.htmlEncode("No profile named " + profileName) + "\"/></characteristic>")
                        .getDocumentElement();
            } else {
                for (Element characteristic : children(profile, "characteristic")) {
                    apply(characteristic);
                }
            }
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(profile), new StreamResult(out));
            return new EMDKResults(EMDKResults.STATUS_CODE.CHECK_XML, out.toString());
        } catch (Exception e) {
            return new EMDKResults(EMDKResults.STATUS_CODE.FAILURE, String.valueOf(e.getMessage()));
        } finally {
            running.decrementAndGet();
        }
    }

    private static Document parse(String xml) throws Exception {
        return parse(new InputSource(new StringReader(xml)));
    }

    private static Document parse(InputSource source) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
    }

    private Element namedProfile(String profileName) throws Exception {
        Document config;
        try (InputStream in = context.getAssets().open("EMDKConfig.xml")) {
            config = parse(new InputSource(in));
        }
        NodeList profiles = config.getElementsByTagName("characteristic");
        for (int i = 0; i < profiles.getLength(); i++) {
            Element profile = (Element) profiles.item(i);
            Map<String, Element> parms = parms(profile);
            if ("Profile".equals(profile.getAttribute("type")) && parms.containsKey("ProfileName")
                    && profileName.equals(parms.get("ProfileName").getAttribute("value"))) {
                return profile;
            }
        }
        return null;
    }

    private static Iterable<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(((Element) n).getTagName())) list.add((Element) n);
        }
        return list;
    }

    /** The parms of a characteristic and of the characteristics inside it, by name. */
    private static Map<String, Element> parms(Element characteristic) {
        Map<String, Element> parms = new HashMap<>();
        NodeList list = characteristic.getElementsByTagName("parm");
        for (int i = 0; i < list.getLength(); i++) {
            Element parm = (Element) list.item(i);
            parms.put(parm.getAttribute("name"), parm);
        }
        return parms;
    }

    private void apply(Element characteristic) {
        final String type = characteristic.getAttribute("type");
        final Map<String, Element> parms = parms(characteristic);
        try {
            switch (type) {
                case "AccessMgr":
                    accessMgr(parms);
                    break;
                case "AppMgr":
                    appMgr(parms);
                    break;
                case "FileMgr":
                    fileMgr(parms);
                    break;
                case "PowerMgr":
                    // This stub only counts the request in its preferences store and logs it,
                    // whereas MX PowerMgr with ResetAction 4 reboots the device; any other
                    // ResetAction, which MX also defines, becomes a parm-error here.
                    if (!"4".equals(value(parms, "ResetAction"))) {
                        throw new MxError(parms.get("ResetAction"), "Only ResetAction 4 (reboot) is supported");
                    }
                    int reboots = rebootRequests(context) + 1;
                    store(context).edit().putInt("reboots", reboots).apply();
                    logger.info("Reboot requested ({})", reboots);
                    break;
                default:
                    // Any characteristic but AccessMgr, AppMgr, FileMgr and PowerMgr becomes a
                    // characteristic-error here, whereas MX on a device handles many more types.
                    throw new MxError(null, "Unsupported characteristic");
            }
        } catch (MxError e) {
            logger.info("{} not applied: {}", type, e.getMessage());
            Document doc = characteristic.getOwnerDocument();
            Element target = e.parm != null ? e.parm : characteristic;
            Element error = doc.createElement(e.parm != null ? "parm-error" : "characteristic-error");
            if (e.parm != null) {
                error.setAttribute("name", e.parm.getAttribute("name"));
                error.setAttribute("value", e.parm.getAttribute("value"));
            } else {
                error.setAttribute("type", type);
            }
            error.setAttribute("desc", e.getMessage());
            target.getParentNode().replaceChild(error, target);
        }
    }

    private static String value(Map<String, Element> parms, String name) {
        Element parm = parms.get(name);
        return parm == null ? null : parm.getAttribute("value");
    }

    private static String required(Map<String, Element> parms, String name, Element where) throws MxError {
        String value = value(parms, name);
        if (value == null || value.isEmpty()) throw new MxError(where, name + " is missing");
        return value;
    }

    private void requireInstalled(Map<String, Element> parms, String name) throws MxError {
        try {
            context.getPackageManager().getPackageInfo(value(parms, name), 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            throw new MxError(parms.get(name), "Package is not installed");
        }
    }

    private void accessMgr(Map<String, Element> parms) throws MxError {
        // A permission action is only checked for a named permission and an installed package,
        // then logged; unlike MX, nothing is granted or denied.
        if (parms.containsKey("PermissionAccessAction")) {
            String permission = required(parms, "PermissionAccessPermissionName", parms.get("PermissionAccessAction"));
            requireInstalled(parms, "PermissionAccessPackageName");
            logger.info("Permission {} action {} for {}", permission,
                    value(parms, "PermissionAccessAction"), value(parms, "PermissionAccessPackageName"));
            return;
        }
        String service = required(parms, "ServiceIdentifier", parms.get("ServiceAccessAction"));
        if ("4".equals(value(parms, "ServiceAccessAction"))) {
            String caller = required(parms, "CallerPackageName", parms.get("ServiceAccessAction"));
            Set<String> callers = new HashSet<>(store(context).getStringSet(service, new HashSet<String>()));
            callers.add(caller);
            store(context).edit().putStringSet(service, callers).apply();
            logger.info("{} may use {}", caller, service);
        }
    }

    private void appMgr(Map<String, Element> parms) throws MxError {
        String action = value(parms, "Action");
        // Install and Upgrade only check that the APK file exists and log it; unlike MX AppMgr, no
        // package is installed or upgraded.
        if ("Install".equals(action) || "Upgrade".equals(action)) {
            String apk = value(parms, "APK");
            if (apk == null || !new File(apk).isFile()) {
                throw new MxError(parms.get("APK"), "APK file not found");
            }
            logger.info("{} {}", action, apk);
        } else if ("Uninstall".equals(action)) {
            // Uninstall only checks that the package is installed and logs it; the package stays
            // installed, unlike with MX AppMgr.
            requireInstalled(parms, "Package");
            logger.info("Uninstall {}", value(parms, "Package"));
        } else {
            throw new MxError(parms.get("Action"), "Unsupported action");
        }
    }

    private void fileMgr(Map<String, Element> parms) throws MxError {
        if (!"1".equals(value(parms, "FileAction"))) {
            throw new MxError(parms.get("FileAction"), "Only FileAction 1 (transfer) is supported");
        }
        boolean fromUrl = "1".equals(value(parms, "SourceAccessMethod"));
        String sourceName = fromUrl ? "SourceURI" : "SourcePathAndFileName";
        String source = value(parms, sourceName);
        File target = new File(required(parms, "TargetPathAndFileName", parms.get("TargetAccessMethod")));
        if (!fromUrl && (source == null || !new File(source).isFile())) {
            throw new MxError(parms.get(sourceName), "Source file not found");
        }
        if (target.exists() && "3".equals(value(parms, "IfDuplicate"))) {
            logger.info("Keep existing {}", target);
            return;
        }
        try (InputStream in = fromUrl ? new URL(source).openStream() : new FileInputStream(source)) {
            File dir = target.getParentFile();
            if (dir != null) dir.mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                for (int len; (len = in.read(buf)) != -1; ) {
                    out.write(buf, 0, len);
                }
            }
        } catch (Exception e) {
            throw new MxError(parms.get(sourceName), "Transfer failed: " + e.getMessage());
        }
        logger.info("Copied {} to {}", source, target);
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("mx-stand-in", Context.MODE_PRIVATE);
    }

    /** Whether AccessMgr allowed a package of the binder caller to use the service. */
    public static boolean isCallerAllowed(Context context, String serviceIdentifier) {
        Set<String> callers = store(context).getStringSet(serviceIdentifier, new HashSet<String>());
        String[] packages = context.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        if (packages != null) {
            for (String packageName : packages) {
                if (callers.contains(packageName)) return true;
            }
        }
        return false;
    }

    /** How many reboots PowerMgr was asked for. */
    public static int rebootRequests(Context context) {
        return store(context).getInt("reboots", 0);
    }
}
