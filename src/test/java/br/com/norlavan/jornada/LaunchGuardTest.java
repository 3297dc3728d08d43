/*
 * The start marker counts as an interrupted start only while it is younger than 15 minutes.
 */
package br.com.norlavan.jornada;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchGuardTest {
    @Test
    public void interrompidoSoNosUltimos15Minutos() {
        long agora = 100 * 60_000L;
        assertFalse(LaunchGuard.interrupted(0L, agora));
        assertFalse(LaunchGuard.interrupted(agora + 1, agora));
        assertTrue(LaunchGuard.interrupted(agora - 15 * 60_000L + 1, agora));
        assertFalse(LaunchGuard.interrupted(agora - 15 * 60_000L, agora));
    }
}
