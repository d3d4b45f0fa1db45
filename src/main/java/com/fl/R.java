package com.fl;

    public final class R {

        private R() {

        }

        public static final class id {
            private id() {
            }

            /**
             * 中部
             */
            public static final int center = 0x7f060001;
            /**
             * 容器
             */
            public static final int container = 0x7f060003;
            /**
             * 左
             */
            public static final int left = 0x7f06001a;
            /**
             * 右
             */
            public static final int right = 0x7f060025;
        }

    }
