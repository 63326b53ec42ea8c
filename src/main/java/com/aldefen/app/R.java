package com.aldefen.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        
        public static int app_logo = 0x7f040000;
        public static int ic_aloe_logo = 0x7f040001;
        public static int ic_vpn_tile = 0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {}
        
        public static int ic_launcher = 0x7f080000;
    }

    public static final class xml {
        private xml() {}
        
        public static int file_paths = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
    }
}
