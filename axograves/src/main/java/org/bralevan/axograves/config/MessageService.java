package org.bralevan.axograves.config;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bralevan.axograves.util.ColorUtil;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Servicio de traducción y despacho de mensajes de lang.yml.
 * Permite renderizar textos con MiniMessage y placeholders dinámicos.
 */
public class MessageService {

    private final ConfigManager configManager;

    public MessageService(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Obtiene un mensaje parseado y traducido.
     * 
     * @param path La ruta de la clave en lang.yml
     * @param placeholders Mapeo de llave y valor para reemplazos.
     * @param includePrefix Si se quiere colocar el prefijo general de mensajes.
     * @return El Component listo para enviar o usar en ítems.
     */
    public Component getComponent(String path, Map<String, String> placeholders, boolean includePrefix) {
        FileConfiguration lang = configManager.getLangConfig();
        String prefix = includePrefix ? lang.getString("prefix", "") : "";
        
        // List values become lines joined by newlines. The prefix is never added to them, even
        // when includePrefix is true.
        if (lang.isList(path)) {
            List<String> lines = lang.getStringList(path);
            Component root = Component.empty();
            for (int i = 0; i < lines.size(); i++) {
                String raw = replacePlaceholders(lines.get(i), placeholders);
                Component component = ColorUtil.parse(raw);
                if (i > 0) {
                    root = root.append(Component.newline());
                }
                root = root.append(component);
            }
            return root;
        } else {
            // A missing key renders visible "Missing message" text rather than null.
            String raw = lang.getString(path, "<#C084FC>Missing message: " + path + "</#C084FC>");
            // The prefix is added after substitution, so placeholders inside it are not replaced.
            String finalRaw = prefix + replacePlaceholders(raw, placeholders);
            return ColorUtil.parse(finalRaw);
        }
    }

    /**
     * Obtiene un mensaje traducido con placeholders y prefijo incluido.
     */
    public Component getComponent(String path, Map<String, String> placeholders) {
        return getComponent(path, placeholders, true);
    }

    /**
     * Obtiene un mensaje traducido sin placeholders adicionales pero con prefijo.
     */
    public Component getComponent(String path) {
        return getComponent(path, Map.of(), true);
    }

    /**
     * Envía un mensaje traducido directamente al destinatario.
     */
    public void sendMessage(Audience audience, String path, Map<String, String> placeholders) {
        if (audience == null) return;
        Component component = getComponent(path, placeholders, true);
        audience.sendMessage(component);
    }

    /**
     * Envía un mensaje traducido sin reemplazos adicionales.
     */
    public void sendMessage(Audience audience, String path) {
        sendMessage(audience, path, Map.of());
    }

    /**
     * Envía un mensaje traducido sin incluir el prefijo de mensajes generales.
     */
    public void sendMessageNoPrefix(Audience audience, String path, Map<String, String> placeholders) {
        if (audience == null) return;
        Component component = getComponent(path, placeholders, false);
        audience.sendMessage(component);
    }

    /**
     * Envía un mensaje traducido sin prefijo y sin reemplazos.
     */
    public void sendMessageNoPrefix(Audience audience, String path) {
        sendMessageNoPrefix(audience, path, Map.of());
    }

    /**
     * Reemplaza los placeholders de un texto crudo y lo parsea a Component.
     */
    public Component parseRaw(String text, Map<String, String> placeholders) {
        // Reads nothing from the language file and adds no prefix.
        String baseText = replacePlaceholders(text, placeholders);
        return ColorUtil.parse(baseText);
    }

    /**
     * Reemplazo simple de marcadores {placeholder}
     */
    private String replacePlaceholders(String text, Map<String, String> placeholders) {
        // A null or empty map returns the text unchanged. Null text returns null.
        if (text == null || placeholders == null || placeholders.isEmpty()) {
            return text;
        }
        String result = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            String key = "{" + entry.getKey() + "}";
            // A null value replaces its marker with an empty string.
            String val = entry.getValue() != null ? entry.getValue() : "";
            // Literal replacement, one entry after another in map iteration order. A value that
            // itself contains a {key} may or may not be replaced, depending on that order.
            result = result.replace(key, val);
        }
        return result;
    }
}
