/*
 * Time rules for the activity's start marker and its slow-load prompt.
 */
package br.com.norlavan.jornada;

/** Detecta arranques anteriores que começaram e não chegaram ao fim. */
final class LaunchGuard {
    static final long HELP_AFTER = 25_000L;
    static final String KEY = "inicio_pendente";
    private static final long EXPIRY = 15 * 60_000L;

    private LaunchGuard() {
    }

    /** Considera interrompido um arranque marcado e nunca concluído há menos de 15 minutos. */
    static boolean interrupted(long openedAt, long now) {
        // Example: a marker 5 minutes old gives true and one 20 minutes old gives false; 0 or a
        // future time gives false.
        return openedAt > 0 && openedAt <= now && now - openedAt < EXPIRY;
    }
}
