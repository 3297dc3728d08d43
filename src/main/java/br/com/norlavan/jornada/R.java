package br.com.norlavan.jornada;

public final class R {
    public static final class color {
        public static final int cyan = 0x7f080000;
        public static final int night = 0x7f080001;

        private color() {
        }
    }

    public static final class drawable {
        public static final int chamada = 0x7f020000;
        public static final int contorno = 0x7f020001;
        public static final int cubo = 0x7f020002;
        public static final int emblema = 0x7f020003;

        private drawable() {
        }
    }

    public static final class id {
        public static final int browser = 0x7f030000;
        public static final int message = 0x7f030001;
        public static final int retry = 0x7f030002;

        private id() {
        }
    }

    public static final class layout {
        public static final int carregando = 0x7f040000;
        public static final int retomar = 0x7f040001;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int launcher = 0x7f050000;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int browser = 0x7f060001;
        public static final int browser_notice = 0x7f060002;
        public static final int error = 0x7f060003;
        public static final int interrupted = 0x7f060004;
        public static final int loading = 0x7f060005;
        public static final int missing_browser = 0x7f060006;
        public static final int retry = 0x7f060007;
        public static final int slow = 0x7f060008;
        public static final int webview = 0x7f060009;

        private string() {
        }
    }

    public static final class style {
        public static final int Cubo = 0x7f070000;

        private style() {
        }
    }
}
