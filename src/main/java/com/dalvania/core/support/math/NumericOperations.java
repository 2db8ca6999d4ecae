/*
 * Parses compact strings such as "*1.5" or ">=10" into an operator plus a finite amount and
 * applies them to doubles. Operation pairs an Operator, which changes a current value, with its
 * amount. Comparison pairs a ComparisonOperator, which tests a current value, with a threshold.
 * Both parsers match the leading token against the enum constants in declaration order, so that
 * order decides which token wins. They return null rather than throwing for anything they reject.
 */
package com.dalvania.core.support.math;

import javax.annotation.Nullable;

/** Small reusable parsers and mutation helpers for compact numeric config syntax. */
public final class NumericOperations {

    private NumericOperations() {
    }

    public enum Operator {
        MULTIPLY("*") {
            @Override
            public double apply(double current, double amount) {
                return current * amount;
            }
        },
        DIVIDE("/") {
            @Override
            public double apply(double current, double amount) {
                // Follows IEEE double rules, so a zero amount yields an infinity or NaN;
                // Operation.parse refuses a zero divisor, so this happens only with an Operation
                // built directly.
                return current / amount;
            }
        },
        ADD("+") {
            @Override
            public double apply(double current, double amount) {
                return current + amount;
            }
        },
        SUBTRACT("-") {
            @Override
            public double apply(double current, double amount) {
                return current - amount;
            }
        },
        SET("=") {
            @Override
            public double apply(double current, double amount) {
                return amount;
            }
        };

        /**
         * Cached once so each parse loops over the constants without cloning the values array.
         */
        private static final Operator[] VALUES = values();

        private final String token;

        Operator(String token) {
            this.token = token;
        }

        public String token() {
            return token;
        }

        public abstract double apply(double current, double amount);
    }

    public enum ComparisonOperator {
        /**
         * The two-character tokens must stay ahead of > and <. Otherwise ">=5" would match >
         * first, leave "=5" as the number, fail to parse and return null.
         */
        GREATER_OR_EQUAL(">=") {
            @Override
            public boolean test(double current, double threshold) {
                return current >= threshold;
            }
        },
        LESS_OR_EQUAL("<=") {
            @Override
            public boolean test(double current, double threshold) {
                return current <= threshold;
            }
        },
        GREATER(">") {
            @Override
            public boolean test(double current, double threshold) {
                return current > threshold;
            }
        },
        LESS("<") {
            @Override
            public boolean test(double current, double threshold) {
                return current < threshold;
            }
        },
        EQUAL("=") {
            @Override
            public boolean test(double current, double threshold) {
                // Double.compare treats 0.0 and -0.0 as different, so a current value of -0.0
                // fails a test against =0.
                return Double.compare(current, threshold) == 0;
            }
        };

        private static final ComparisonOperator[] VALUES = values();

        private final String token;

        ComparisonOperator(String token) {
            this.token = token;
        }

        public String token() {
            return token;
        }

        public abstract boolean test(double current, double threshold);
    }

    public record Operation(Operator operator, double amount) {

        public Operation {
            // A null operator falls back to SET, so apply then returns the amount unchanged.
            operator = operator != null ? operator : Operator.SET;
        }

        @Nullable
        public static Operation parse(@Nullable String raw) {
            if (raw == null) {
                return null;
            }

            String value = raw.trim();
            // Example: " * 1.5 " trims to "*1.5", matches MULTIPLY and yields amount 1.5, so
            // apply(10) returns 15. A bare "5" matches no token and returns null, and "-5" reads
            // as SUBTRACT 5, not SET -5.
            for (Operator operator : Operator.VALUES) {
                if (!value.startsWith(operator.token())) {
                    continue;
                }

                String number = value.substring(operator.token().length()).trim();
                if (number.isEmpty()) {
                    return null;
                }

                try {
                    double amount = Double.parseDouble(number);
                    // Rejects values such as "*Infinity" or "+NaN", which parseDouble accepts, and
                    // a divide by zero.
                    if (!Double.isFinite(amount) || (operator == Operator.DIVIDE && amount == 0.0D)) {
                        return null;
                    }
                    return new Operation(operator, amount);
                } catch (NumberFormatException ignored) {
                    return null;
                }
            }

            return null;
        }

        public double apply(double current) {
            return this.operator.apply(current, this.amount);
        }
    }

    public record Comparison(ComparisonOperator operator, double amount) {

        public Comparison {
            // A null operator falls back to EQUAL.
            operator = operator != null ? operator : ComparisonOperator.EQUAL;
        }

        @Nullable
        public static Comparison parse(@Nullable String raw) {
            if (raw == null) {
                return null;
            }

            String value = raw.trim();
            for (ComparisonOperator operator : ComparisonOperator.VALUES) {
                if (!value.startsWith(operator.token())) {
                    continue;
                }

                // The first matching token returns at once, so a malformed number gives null
                // instead of trying another operator. For example, "> = 5" matches >, leaves "= 5"
                // and returns null.
                String number = value.substring(operator.token().length()).trim();
                if (number.isEmpty()) {
                    return null;
                }

                try {
                    double amount = Double.parseDouble(number);
                    if (!Double.isFinite(amount)) {
                        return null;
                    }
                    return new Comparison(operator, amount);
                } catch (NumberFormatException ignored) {
                    return null;
                }
            }

            return null;
        }

        public boolean test(double current) {
            return this.operator.test(current, this.amount);
        }
    }
}
