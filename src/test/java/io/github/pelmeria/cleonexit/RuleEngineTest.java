/*
 * Checks RuleEngine's decision functions on Ctx values built by chaining. Each assertion starts
 * from one base swipe kill and changes only the flags it names, so the expected Decision shows
 * which rule wins when several apply.
 */
package io.github.pelmeria.cleonexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.github.pelmeria.cleonexit.RuleEngine.Ctx;
import io.github.pelmeria.cleonexit.RuleEngine.Decision;

import org.junit.Test;

public class RuleEngineTest {
    /**
     * The base case is a SwipeUpClean of the game with a 10 s delay and card deletion on.
     */
    private static Ctx kill() {
        return new Ctx().pkg("com.example.game").reason("SwipeUpClean").delay(10).deleteCard(true);
    }

    @Test
    public void processRulesInOrder() {
        // A blank package or a missing reason makes the kill NOT_MINE.
        assertEquals(Decision.NOT_MINE, RuleEngine.decideProcess(kill().pkg("")));
        assertEquals(Decision.NOT_MINE, RuleEngine.decideProcess(kill().reason(null)));
        // Order as pinned here: locked during a one-key flow beats ime, ime beats protect (458),
        // and protect beats immediateKill (459).
        assertEquals(Decision.LOCK_ONEKEY_SKIP, RuleEngine.decideProcess(kill().locked(true).oneKeyFlow(true).ime(true)));
        assertEquals(Decision.IME_PASS, RuleEngine.decideProcess(kill().locked(true).ime(true).protect(true, "fg")));
        assertEquals(Decision.PROTECT, RuleEngine.decideProcess(kill().protect(true, "fg").immediateKill(true)));
        // The absolute whitelist gives PROTECT even with a zero delay.
        assertEquals(Decision.PROTECT, RuleEngine.decideProcess(kill().absWhitelist(true).delay(0)));
        assertEquals(Decision.PASS_NATIVE, RuleEngine.decideProcess(kill().delay(0).cardOnly(true)));
        assertEquals(Decision.PASS_NATIVE, RuleEngine.decideProcess(kill().sysNoCard(true)));
        // cardOnly alone gives CARD_ONLY_PASS (464), but combined with immediateKill or a zero
        // delay the kill is left to the native path.
        assertEquals(Decision.PASS_NATIVE, RuleEngine.decideProcess(kill().immediateKill(true).cardOnly(true)));
        assertEquals(Decision.CARD_ONLY_PASS, RuleEngine.decideProcess(kill().cardOnly(true)));
        // Locked outside a one-key flow still gets the delayed kill.
        assertEquals(Decision.DELAY_KILL, RuleEngine.decideProcess(kill().locked(true)));
    }

    @Test
    public void cardRules() {
        assertEquals(Decision.PASS_NATIVE, RuleEngine.decideCard(kill().pkg(null)));
        assertEquals(Decision.PASS_NATIVE, RuleEngine.decideCard(kill().delay(0)));
        // For cards, the absolute whitelist wins over locked during a one-key flow and passes the
        // card through natively.
        assertEquals(Decision.PASS_NATIVE, RuleEngine.decideCard(kill().absWhitelist(true).locked(true).oneKeyFlow(true)));
        assertEquals(Decision.PASS_NATIVE, RuleEngine.decideCard(kill().immediateKill(true)));
        assertEquals(Decision.PROTECT, RuleEngine.decideCard(kill().protect(true, "fg").immediateKill(true)));
        // deleteCard decides between hiding the card now and removing it only at the end of the
        // delay (476).
        assertEquals(Decision.CARD_HIDE, RuleEngine.decideCard(kill()));
        assertEquals(Decision.CARD_DELAY, RuleEngine.decideCard(kill().deleteCard(false)));
        // Batch: no package needed, only the delete-card setting counts.
        assertEquals(Decision.CARD_HIDE, RuleEngine.decideBatchCard(new Ctx().deleteCard(true)));
        assertEquals(Decision.LOCK_ONEKEY_SKIP, RuleEngine.decideBatchCard(kill().locked(true).oneKeyFlow(true)));
        assertEquals(Decision.IME_PASS, RuleEngine.decideBatchCard(kill().ime(true)));
    }

    @Test
    public void expiryAborts() {
        // Arguments are positional booleans; these rows pin which combinations abort at expiry.
        assertTrue(RuleEngine.shouldAbortCardAtExpire(true, false, false));
        assertTrue(RuleEngine.shouldAbortCardAtExpire(false, true, true));
        assertFalse(RuleEngine.shouldAbortCardAtExpire(false, false, true));
        assertTrue(RuleEngine.shouldAbortKillAtExpire(false, false, false, true));
        assertFalse(RuleEngine.shouldAbortKillAtExpire(false, true, false, false));
    }
}
