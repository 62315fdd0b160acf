package app.director.bits;

import app.bluetooth.BluetoothApp;
import java.io.Serializable;

public class SonoDeviceConfiguration implements Serializable
{
    public enum Manufacturer
    {
        //@formatter:off
        //                                      Manufacturer ID,
        //  Name,                               Manufacturer Description
        Obronex                               ("A",             "Example Metering Ltd"                 ),
        DAF                                   ("B",             "Example Partner"                      ),
        //@formatter:on
        Unknown("X", "Unknown");
        private final String mID;
        private final String mDescription;

        Manufacturer(String id, String description)
        {
            this.mID          = id;
            this.mDescription = description;
        }

        public static Manufacturer get(String id)
        {
            for (Manufacturer entry : Manufacturer.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry;
                }
            }

            return Manufacturer.Unknown;
        }

        public static String getManufacturerDescription(String id)
        {
            for (Manufacturer entry : Manufacturer.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry.mDescription;
                }
            }

            return Manufacturer.Unknown.mDescription;
        }

        public String getDescription()
        {
            return this.mDescription;
        }

        public String getID()
        {
            return this.mID;
        }
    }

    public enum ProductFamily
    {
        None        ("A", "None"),
        PathFinder  ("B", "Pathfinder"),
        SonicHeat   ("C", "SonicHeat"),
        Unknown     ("X", "Unknown");

        private String mID;
        private String mDescription;

        ProductFamily(String id, String description)
        {
            this.mID          = id;
            this.mDescription = description;
        }

        public static ProductFamily get(String id)
        {
            for (ProductFamily entry : ProductFamily.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry;
                }
            }

            return ProductFamily.Unknown;
        }

        public static String getDescription(String id)
        {
            for (ProductFamily entry : ProductFamily.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry.mDescription;
                }
            }

            return ProductFamily.Unknown.mDescription;
        }

        public String getID()
        {
            return this.mID;
        }

        public String getDescription()
        {
            return this.mDescription;
        }
    }

    public enum ProductType
    {
        Heating     ("A", "Heating"),
        Cooling     ("B", "Cooling"),
        Bifunctional("C", "Bifunctional"),
        Unknown     ("X", "Unknown");

        private String mID;
        private String mDescription;

        ProductType(String id, String description)
        {
            this.mID          = id;
            this.mDescription = description;
        }

        public static ProductType get(String id)
        {
            for (ProductType entry : ProductType.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry;
                }
            }

            return ProductType.Unknown;
        }

        public static String getDescription(String id)
        {
            for (ProductType entry : ProductType.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry.mDescription;
                }
            }

            return ProductType.Unknown.mDescription;
        }

        public String getID()
        {
            return this.mID;
        }

        public String getDescription()
        {
            return this.mDescription;
        }
    }

    public enum MeterSize
    {
        //@formatter:off
        //                     Size ID, Description
        Unused                ("A", "Unused"                      ),
        DN15_QP0_6_110mm      ("B", "DN15, G¾, qp0.6, 110mm"      ),
        DN15_QP1_5_110mm      ("C", "DN15, G¾, qp1.5, 110mm"      ),
        DN20_QP1_5_130mm      ("D", "DN20, G1, qp1.5, 130mm"      ),
        DN20_QP1_5_190mm      ("E", "DN20, G1, qp1.5, 190mm"      ),
        DN20_QP2_5_130mm      ("F", "DN20, G1, qp2.5, 130mm"      ),
        DN25_QP3_5_160mm      ("G", "DN25, G1¼, qp3.5, 160mm"     ),
        DN25_QP3_5_260mm      ("H", "DN25, G1¼, qp3.5, 260mm"     ),
        DN25_QP6_0_260mm      ("I", "DN25, G1¼, qp6.0, 260mm"     ),
        DN32_QP6_0_260mm      ("J", "DN32, G1½, qp6.0, 260mm"     ),
        //@formatter:on
        Unknown("X", "Unknown");

        private String mID;
        private String mDescription;

        MeterSize(String sizeID, String description)
        {
            this.mID          = sizeID;
            this.mDescription = description;
        }

        public static MeterSize get(String sizeID)
        {
            for (MeterSize entry : MeterSize.values())
            {
                if (entry.getID().equals(sizeID))
                {
                    return entry;
                }
            }

            return MeterSize.Unknown;
        }

        public static String getDescription(String sizeID)
        {
            for (MeterSize entry : MeterSize.values())
            {
                if (entry.getID().equals(sizeID))
                {
                    return entry.mDescription;
                }
            }

            return MeterSize.Unknown.mDescription;
        }

        public String getID()
        {
            return this.mID;
        }

        public boolean isqp0_6()
        {
            return this == MeterSize.DN15_QP0_6_110mm;
        }

        public boolean isqp1_5()
        {
            return this == MeterSize.DN15_QP1_5_110mm || this == MeterSize.DN20_QP1_5_130mm || this == MeterSize.DN20_QP1_5_190mm;
        }

        public boolean isqp2_5()
        {
            return this == MeterSize.DN20_QP2_5_130mm;
        }

        public boolean isqp3_5()
        {
            return this == MeterSize.DN25_QP3_5_160mm || this == MeterSize.DN25_QP3_5_260mm;
        }

        public boolean isqp6_0()
        {
            return this == MeterSize.DN25_QP6_0_260mm || this == MeterSize.DN32_QP6_0_260mm;
        }

        public String getDescription()
        {
            return this.mDescription;
        }
    }

    public enum FlangePressure
    {
        None  ("A", "None"),
        Thread("B", "Thread"),
        PN10  ("C", "PN10"),
        PN16  ("D", "PN16"),
        PN25  ("E", "PN25"),
        PN40  ("F", "PN40"),
        Unknown("X", "Unknown");

        private String mID;
        private String mDescription;

        FlangePressure(String id, String description)
        {
            this.mID          = id;
            this.mDescription = description;
        }

        public static FlangePressure get(String id)
        {
            for (FlangePressure entry : FlangePressure.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry;
                }
            }

            return FlangePressure.Unknown;
        }

        public static String getDescription(String id)
        {
            for (FlangePressure entry : FlangePressure.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry.mDescription;
                }
            }

            return FlangePressure.Unknown.mDescription;
        }

        public String getID()
        {
            return this.mID;
        }

        public String getDescription()
        {
            return this.mDescription;
        }
    }

    public enum Installation
    {
        None  ("A", "None"),
        Supply("B", "Supply"),
        Return("C", "Return"),
        Unknown("X", "Unknown");

        private String mID;
        private String mDescription;

        Installation(String id, String description)
        {
            this.mID          = id;
            this.mDescription = description;
        }

        public static Installation get(String id)
        {
            for (Installation entry : Installation.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry;
                }
            }

            return Installation.Unknown;
        }

        public static String getDescription(String id)
        {
            for (Installation entry : Installation.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry.mDescription;
                }
            }

            return Installation.Unknown.mDescription;
        }

        public String getID()
        {
            return this.mID;
        }

        public String getDescription()
        {
            return this.mDescription;
        }
    }

    public enum DynamicRange
    {
        Unused        ("A", "Unused"),
        Range1To50    ("B", "1:50"),
        Range1To100   ("C", "1:100"),
        Range1To250   ("D", "1:250"),
        Unknown       ("X", "Unknown");

        private String mID;
        private String mDescription;

        DynamicRange(String id, String description)
        {
            this.mID          = id;
            this.mDescription = description;
        }

        public static DynamicRange get(String id)
        {
            for (DynamicRange entry : DynamicRange.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry;
                }
            }

            return DynamicRange.Unknown;
        }

        public static String getDescription(String id)
        {
            for (DynamicRange entry : DynamicRange.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry.mDescription;
                }
            }

            return DynamicRange.Unknown.mDescription;
        }

        public String getID()
        {
            return this.mID;
        }

        public String getDescription()
        {
            return this.mDescription;
        }
    }

    public enum SensorMode
    {
        None                   ("A", "None"),
        Low                    ("B", "Low (SonoSafe)"),
        High_1_5_MeterCable    ("C", "High (SonoSelect) 1.5m Coax"),
        High_3_MeterCable      ("D", "High (SonoSelect) 3m Coax"),
        Unknown("X", "Unknown");

        private String mID;
        private String mDescription;

        SensorMode(String id, String description)
        {
            this.mID          = id;
            this.mDescription = description;
        }

        public static SensorMode get(String id)
        {
            for (SensorMode entry : SensorMode.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry;
                }
            }

            return SensorMode.Unknown;
        }

        public static String getDescription(String id)
        {
            for (SensorMode entry : SensorMode.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry.mDescription;
                }
            }

            return SensorMode.Unknown.mDescription;
        }

        public String getID()
        {
            return this.mID;
        }

        public String getDescription()
        {
            return this.mDescription;
        }
    }

    public enum MeasuringMode
    {
        None          ("A", "None"),
        ModeB         ("B", "0.5Hz/0.1Hz (Low)"),
        ModeC         ("C", "2Hz/0.25Hz (High)"),
        ModeD         ("D", "0.5Hz/0.0833Hz (Example Partner)"),
        Unknown       ("X", "Unknown");

        private String mID;
        private String mDescription;

        MeasuringMode(String id, String description)
        {
            this.mID          = id;
            this.mDescription = description;
        }

        public static MeasuringMode get(String id)
        {
            for (MeasuringMode entry : MeasuringMode.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry;
                }
            }

            return MeasuringMode.Unknown;
        }

        public static String getDescription(String id)
        {
            for (MeasuringMode entry : MeasuringMode.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry.mDescription;
                }
            }

            return MeasuringMode.Unknown.mDescription;
        }

        public String getID()
        {
            return this.mID;
        }

        public String getDescription()
        {
            return this.mDescription;
        }
    }

    public enum CommunicationType
    {
        None    ("A", "None"),
        MBus    ("B", "MBus"),
        Unknown ("X", "Unknown");

        private String mID;
        private String mDescription;

        CommunicationType(String id, String description)
        {
            this.mID          = id;
            this.mDescription = description;
        }

        public static CommunicationType get(String id)
        {
            for (CommunicationType entry : CommunicationType.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry;
                }
            }

            return CommunicationType.Unknown;
        }

        public static String getDescription(String id)
        {
            for (CommunicationType entry : CommunicationType.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry.mDescription;
                }
            }

            return CommunicationType.Unknown.mDescription;
        }

        public String getID()
        {
            return this.mID;
        }

        public String getDescription()
        {
            return this.mDescription;
        }
    }

    public enum PowerSupply
    {
        None  ("A", "None"),
        PS1AA ("B", "1 AA (Low)"),
        PS2AA ("C", "2 AA (High)"),
        PS24V ("D", "24V"),
        PS230V("E", "230V"),
        Unknown("X", "Unknown");

        private String mID;
        private String mDescription;

        PowerSupply(String id, String description)
        {
            this.mID          = id;
            this.mDescription = description;
        }

        public static PowerSupply get(String id)
        {
            for (PowerSupply entry : PowerSupply.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry;
                }
            }

            return PowerSupply.Unknown;
        }

        public static String getDescription(String id)
        {
            for (PowerSupply entry : PowerSupply.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry.mDescription;
                }
            }

            return PowerSupply.Unknown.mDescription;
        }

        public String getID()
        {
            return this.mID;
        }

        public String getDescription()
        {
            return this.mDescription;
        }
    }

    public enum CableType
    {
        None   ("A", "None"),
        TyepB  ("B", "PT1000 2-Wire, 1.5m, PVC"),
        TyepC  ("C", "PT1000 2-Wire, 1.5m, PUR"),
        TyepD  ("D", "PT1000 2-Wire, 5m, PVC"),
        TyepE  ("E", "PT1000 2-Wire, 5m, PUR"),
        TyepF  ("F", "PT1000 2-Wire, 10m, PVC"),
        TyepG  ("G", "PT1000 2-Wire, 10m, PUR "),
        Unknown("X", "Unknown");

        private String mID;
        private String mDescription;

        CableType(String id, String description)
        {
            this.mID          = id;
            this.mDescription = description;
        }

        public static CableType get(String id)
        {
            for (CableType entry : CableType.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry;
                }
            }

            return CableType.Unknown;
        }

        public static String getDescription(String id)
        {
            for (CableType entry : CableType.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry.mDescription;
                }
            }

            return CableType.Unknown.mDescription;
        }

        public String getID()
        {
            return this.mID;
        }

        public String getDescription()
        {
            return this.mDescription;
        }
    }

    public enum ModuleType
    {
        None               ("A", "None"),
        MBusTwoPulseIn     ("B", "MBus, 2*Pulse in"),
        RadioTwoPulseIn    ("C", "Radio, 2*Pulse in"),
        TwoPulseIn         ("D", "2*Pulse in"),
        RadioWbTwoPulseIn  ("E", "Radio WB, 2*Pulse in"),
        Unknown            ("X", "Unknown");

        private String mID;
        private String mDescription;

        ModuleType(String id, String description)
        {
            this.mID          = id;
            this.mDescription = description;
        }

        public static ModuleType get(String id)
        {
            for (ModuleType entry : ModuleType.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry;
                }
            }

            return ModuleType.Unknown;
        }

        public static String getDescription(String id)
        {
            for (ModuleType entry : ModuleType.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry.mDescription;
                }
            }

            return ModuleType.Unknown.mDescription;
        }

        public String getID()
        {
            return this.mID;
        }

        public String getDescription()
        {
            return this.mDescription;
        }
    }

    public enum CountryCode
    {
        None   ("A", "None"),
        EU     ("B", "EU"),
        CN     ("C", "CN"),
        RU     ("D", "RU"),
        BA     ("E", "BA (Bosnien-Hercegovin)"),
        TR     ("F", "TR"),
        Unknown("X", "Unknown");

        private String mID;
        private String mDescription;

        CountryCode(String id, String description)
        {
            this.mID          = id;
            this.mDescription = description;
        }

        public static CountryCode get(String id)
        {
            for (CountryCode entry : CountryCode.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry;
                }
            }

            return CountryCode.Unknown;
        }

        public static String getDescription(String id)
        {
            for (CountryCode entry : CountryCode.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry.mDescription;
                }
            }

            return CountryCode.Unknown.mDescription;
        }

        public String getID()
        {
            return this.mID;
        }

        public String getDescription()
        {
            return this.mDescription;
        }
    }

    public enum EnergyUnit
    {
        None   ("A", "None"),
        kWh    ("B", "kWh"),
        GJ     ("C", "GJ"),
        GCAL   ("D", "GCAL"),
        MWh    ("E", "MWh"),
        Unknown("X", "Unknown");
        
        private String mID;
        private String mDescription;

        EnergyUnit(String id, String description)
        {
            this.mID          = id;
            this.mDescription = description;
        }
        
        public static EnergyUnit get(String id)
        {
            for (EnergyUnit entry : EnergyUnit.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry;
                }
            }

            return EnergyUnit.Unknown;
        }

        public static String getDescription(String id)
        {
            for (EnergyUnit entry : EnergyUnit.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry.mDescription;
                }
            }

            return EnergyUnit.Unknown.mDescription;
        }

        public String getID()
        {
            return this.mID;
        }

        public String getDescription()
        {
            return this.mDescription;
        }
    }

    public enum ApprovalType
    {
        None   ("A", "None"),
        MID    ("B", "MID"),
        JJG    ("C", "JJG"),
        Gost   ("D", "Gost"),
        Unknown("X", "Unknown");

        private String mID;
        private String mDescription;

        ApprovalType(String id, String description)
        {
            this.mID          = id;
            this.mDescription = description;
        }

        public static ApprovalType get(String id)
        {
            for (ApprovalType entry : ApprovalType.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry;
                }
            }

            return ApprovalType.Unknown;
        }

        public static String getDescription(String id)
        {
            for (ApprovalType entry : ApprovalType.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry.mDescription;
                }
            }

            return ApprovalType.Unknown.mDescription;
        }

        public String getID()
        {
            return this.mID;
        }

        public String getDescription()
        {
            return this.mDescription;
        }
    }

    public enum VerificationStatus
    {
        None                    ("A", "None"),
        TypeApproved            ("B", "Type Approved"),
        TypeApprovedAndVerified("C", "Type Approved and Verified"),
        Unknown                   ("X", "Unknown");

        private String mID;
        private String mDescription;

        VerificationStatus(String id, String description)
        {
            this.mID          = id;
            this.mDescription = description;
        }

        public static VerificationStatus get(String id)
        {
            for (VerificationStatus entry : VerificationStatus.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry;
                }
            }

            return VerificationStatus.Unknown;
        }

        public static String getDescription(String id)
        {
            for (VerificationStatus entry : VerificationStatus.values())
            {
                if (entry.getID().equals(id))
                {
                    return entry.mDescription;
                }
            }

            return VerificationStatus.Unknown.mDescription;
        }

        public String getID()
        {
            return this.mID;
        }

        public String getDescription()
        {
            return this.mDescription;
        }
    }

    private boolean                mIsSet = false;
    private Manufacturer           manufacturer;
    private ProductFamily          productFamily;
    private ProductType            productType;
    private MeterSize              meterSize;
    private FlangePressure         flangePressure;
    private Installation           installation;
    private DynamicRange           dynamicRange;
    private SensorMode             lowHigh;
    private MeasuringMode          measuringMode;
    private CommunicationType      onboardCommunication;
    private PowerSupply            powerSupply;
    private CableType              pt1000Cable;
    private ModuleType             modules;
    private CountryCode            country;
    private EnergyUnit             energyUnit;
    private ApprovalType           approval;
    private VerificationStatus     verification;
    private String                 configuration;

    private static final String TAG = "SonoDeviceConfiguration";

    public SonoDeviceConfiguration()
    {

    }

    public SonoDeviceConfiguration(byte[] payload)
    {
        String conf = new String(payload, 4, payload.length - 4);
        conf        = conf.replace('\u0000', ' ').trim();
        setValues(conf);
    }

    public SonoDeviceConfiguration(String config)
    {
        setValues(config);
    }

    private void setValues(String config)
    {
        BluetoothApp.getInstance().getLogger().log(TAG, "Configuration string:" + config);

        // Every field is a single character at a fixed position of the configuration string
        config = config.toUpperCase();
        this.configuration        = config;
        this.manufacturer         = Manufacturer.get(config.substring(0, 1));
        this.productFamily        = ProductFamily.get(config.substring(1, 2));
        this.productType          = ProductType.get(config.substring(2, 3));
        this.meterSize            = MeterSize.get(config.substring(4, 5));
        this.flangePressure       = FlangePressure.get(config.substring(5, 6));
        this.installation         = Installation.get(config.substring(6, 7));
        this.dynamicRange         = DynamicRange.get(config.substring(7, 8));
        this.lowHigh              = SensorMode.get(config.substring(9, 10));
        this.measuringMode        = MeasuringMode.get(config.substring(10, 11));
        this.onboardCommunication = CommunicationType.get(config.substring(11, 12));
        this.powerSupply          = PowerSupply.get(config.substring(12, 13));
        this.pt1000Cable          = CableType.get(config.substring(14, 15));
        this.modules              = ModuleType.get(config.substring(15, 16));
        this.country              = CountryCode.get(config.substring(19, 20));
        this.energyUnit           = EnergyUnit.get(config.substring(20, 21));
        this.approval             = ApprovalType.get(config.substring(21, 22));
        this.verification         = VerificationStatus.get(config.substring(22, 23));
        this.mIsSet               = true;
    }

    public void clear()
    {
        if (!this.mIsSet)
        {
            return;
        }

        this.manufacturer         = null;
        this.productFamily        = null;
        this.productType          = null;
        this.meterSize            = null;
        this.flangePressure       = null;
        this.installation         = null;
        this.dynamicRange         = null;
        this.lowHigh              = null;
        this.measuringMode        = null;
        this.onboardCommunication = null;
        this.powerSupply          = null;
        this.pt1000Cable          = null;
        this.modules              = null;
        this.country              = null;
        this.energyUnit           = null;
        this.approval             = null;
        this.verification         = null;
        this.mIsSet               = false;
    }

    public ApprovalType getApproval()
    {
        return this.approval;
    }

    public CountryCode getCountry()
    {
        return this.country;
    }

    public DynamicRange getDynamicRange()
    {
        return this.dynamicRange;
    }

    public EnergyUnit getEnergyUnit()
    {
        return this.energyUnit;
    }

    public FlangePressure getFlangePressure()
    {
        return this.flangePressure;
    }

    public Installation getInstallation()
    {
        return this.installation;
    }

    public SensorMode getLowHigh()
    {
        return this.lowHigh;
    }

    public Manufacturer getManufacturer()
    {
        return this.manufacturer;
    }

    public MeasuringMode getMeasuringMode()
    {
        return this.measuringMode;
    }

    public MeterSize getMeterSize()
    {
        return this.meterSize;
    }

    public ModuleType getModules()
    {
        return this.modules;
    }

    public CommunicationType getOnboardCommunication()
    {
        return this.onboardCommunication;
    }

    public PowerSupply getPowerSupply()
    {
        return this.powerSupply;
    }

    public ProductFamily getProductFamily()
    {
        return this.productFamily;
    }

    public ProductType getProductType()
    {
        return this.productType != null ? this.productType : ProductType.Heating;
    }

    public CableType getPt1000Cable()
    {
        return this.pt1000Cable;
    }

    public VerificationStatus getVerification()
    {
        return this.verification;
    }

    public boolean isSet()
    {
        return this.mIsSet;
    }
}
