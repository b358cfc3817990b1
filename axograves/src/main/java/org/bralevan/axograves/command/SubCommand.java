package org.bralevan.axograves.command;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Interfaz que define un subcomando del plugin.
 */
public interface SubCommand {

    /**
     * Nombre del subcomando (ej: "reload", "list").
     */
    String getName();

    /**
     * Permiso requerido para ejecutar este subcomando.
     */
    String getPermission();

    /**
     * Descripción breve del subcomando.
     */
    String getDescription();

    /**
     * Uso del subcomando (ej: "/axograves reload").
     */
    String getUsage();

    /**
     * ¿Solo puede ejecutar jugadores?
     */
    boolean isPlayerOnly();

    /**
     * Ejecuta el subcomando.
     *
     * @param sender El que ejecuta el comando.
     * @param args   Argumentos del comando (incluye el nombre del subcomando en la primera posición, si lo hay).
     */
    void execute(CommandSender sender, String[] args);

    /**
     * Obtiene sugerencias de tab-completion para este subcomando.
     *
     * @param sender El que pregunta.
     * @param args   Argumentos actuales.
     * @return Lista de sugerencias.
     */
    List<String> tabComplete(CommandSender sender, String[] args);
}
