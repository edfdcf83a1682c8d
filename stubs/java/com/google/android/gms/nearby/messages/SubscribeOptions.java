/*
 * Stand-in for Nearby Messages' SubscribeOptions: a subscription's strategy and filter.
 */
package com.google.android.gms.nearby.messages;

public final class SubscribeOptions {
    public final Strategy strategy;
    public final MessageFilter filter;

    private SubscribeOptions(Strategy strategy, MessageFilter filter) {
        this.strategy = strategy;
        this.filter = filter;
    }

    public static final class Builder {
        /**
         * An unset strategy or filter stays null here, while the library's builder starts from its
         * default values.
         */
        private Strategy strategy;
        private MessageFilter filter;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public Builder setFilter(MessageFilter filter) {
            this.filter = filter;
            return this;
        }

        public SubscribeOptions build() {
            return new SubscribeOptions(strategy, filter);
        }
    }
}
