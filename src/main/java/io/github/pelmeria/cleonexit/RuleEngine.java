/*
 * Decides what HookMain does with a kill or a task removal caught during a clean flow. The call
 * sites fill a Ctx with what they know about the package; the rules only read it, so the same
 * order applies everywhere: a locked card in a one-key clean is skipped, an input method is let
 * through, whitelisted or protected apps are kept, and the rest is delayed. The delete-card
 * setting picks whether a delayed card is hidden at once or stays visible until its removal.
 */
package io.github.pelmeria.cleonexit;

final class RuleEngine {
    enum Decision {
        /** Not a call this module handles: the original runs. */
        NOT_MINE,
        /** Let the system do its native kill or removal now. */
        PASS_NATIVE,
        /** Card lock during a one-key clean: swallow, keep process and task. */
        LOCK_ONEKEY_SKIP,
        /** Input method: keep its process, let its card go. */
        IME_PASS,
        /** Protected (foreground, user guard or whitelist): swallow the call. */
        PROTECT,
        /** Card-only app: keep the process, only its card is handled. */
        CARD_ONLY_PASS,
        /** Hide the card now and delete it when the delay ends. */
        CARD_HIDE,
        /** Keep the card visible and replay the removal when the delay ends. */
        CARD_DELAY,
        /** Swallow the kill and replay it when the delay ends. */
        DELAY_KILL
    }

    static final class Ctx {
        String pkg;
        String reason;
        int delay;
        boolean deleteCard;
        boolean oneKeyFlow;
        boolean locked;
        boolean ime;
        boolean absWhitelist;
        boolean immediateKill;
        boolean cardOnly;
        boolean sysNoCard;
        boolean isProtected;
        String protectReason;

        Ctx pkg(String v) { pkg = v; return this; }
        Ctx reason(String v) { reason = v; return this; }
        Ctx delay(int v) { delay = v; return this; }
        Ctx deleteCard(boolean v) { deleteCard = v; return this; }
        Ctx oneKeyFlow(boolean v) { oneKeyFlow = v; return this; }
        Ctx locked(boolean v) { locked = v; return this; }
        Ctx ime(boolean v) { ime = v; return this; }
        Ctx absWhitelist(boolean v) { absWhitelist = v; return this; }
        Ctx immediateKill(boolean v) { immediateKill = v; return this; }
        Ctx cardOnly(boolean v) { cardOnly = v; return this; }
        Ctx sysNoCard(boolean v) { sysNoCard = v; return this; }
        Ctx protect(boolean v, String why) { isProtected = v; protectReason = why; return this; }
    }

    private RuleEngine() {}

    private static boolean noPkg(Ctx c) {
        return c.pkg == null || c.pkg.length() == 0;
    }

    /** A process kill: kept, passed to the system, or delayed by the configured seconds. */
    static Decision decideProcess(Ctx c) {
        if (noPkg(c) || c.reason == null) return Decision.NOT_MINE;
        if (c.locked && c.oneKeyFlow) return Decision.LOCK_ONEKEY_SKIP;
        if (c.ime) return Decision.IME_PASS;
        // A whitelisted app carries no protect reason; HookMain logs it as the whitelist.
        if (c.absWhitelist || c.isProtected) return Decision.PROTECT;
        if (c.sysNoCard || c.immediateKill || c.delay <= 0) return Decision.PASS_NATIVE;
        if (c.cardOnly) return Decision.CARD_ONLY_PASS;
        return Decision.DELAY_KILL;
    }

    /** A single task removal: an unknown owner, a whitelisted or immediate-kill app go native. */
    static Decision decideCard(Ctx c) {
        if (noPkg(c) || c.absWhitelist || c.delay <= 0) return Decision.PASS_NATIVE;
        Decision d = decideBatchCard(c);
        boolean delayed = d == Decision.CARD_HIDE || d == Decision.CARD_DELAY;
        return delayed && c.immediateKill ? Decision.PASS_NATIVE : d;
    }

    /**
     * One card in a batch removal. With no package only the delete-card setting counts, which
     * tells the batch path whether to hide the cards now.
     */
    static Decision decideBatchCard(Ctx c) {
        if (c.locked && c.oneKeyFlow) return Decision.LOCK_ONEKEY_SKIP;
        if (c.ime) return Decision.IME_PASS;
        if (c.absWhitelist) return Decision.PASS_NATIVE;
        if (c.isProtected) return Decision.PROTECT;
        return c.deleteCard ? Decision.CARD_HIDE : Decision.CARD_DELAY;
    }

    /** At expiry a card removal is dropped when protected, or locked in a one-key clean. */
    static boolean shouldAbortCardAtExpire(boolean protectedNow, boolean oneKey, boolean locked) {
        return protectedNow || (oneKey && locked);
    }

    /** At expiry a kill is dropped as a card is, and always for a card-only app. */
    static boolean shouldAbortKillAtExpire(boolean protectedNow, boolean oneKey, boolean locked, boolean cardOnly) {
        return shouldAbortCardAtExpire(protectedNow, oneKey, locked) || cardOnly;
    }
}
