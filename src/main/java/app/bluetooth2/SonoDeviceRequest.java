/*
 * Runs a numbered sequence of request telegrams to a heat meter and interprets each reply.
 * generateTelegram(i) builds telegram i, and the reply to it is passed to transformTelegram(i +
 * 1), so reply indices run one ahead of request indices. A fixed prelude reads the parameter
 * version, configuration and firmware version, the alarm code, an optional tamper status and the
 * access level; when the profile has fields, further steps reach a connected module through
 * MODULE_COMMAND wrappers. The remaining steps are delegated to the MeterProfile. Each reply
 * updates the shared device, configuration, flags and access levels, and the flags insert extra
 * steps, so telegrams and replies must be handled strictly in order.
 */
package app.bluetooth2;

import app.bluetooth.BluetoothApp;
import app.director.bits.AccessLevel;
import app.director.bits.AlarmBits;
import app.director.bits.ApplicationSetupBits;
import app.director.bits.Device;
import app.director.bits.Feature;
import app.director.bits.FirmwareVersion;
import app.director.bits.MappingEntry;
import app.director.bits.MbusLogBits;
import app.director.bits.MeterParameter;
import app.director.bits.ProtocolVersion;
import app.director.bits.SonoDeviceConfiguration;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PidDefinition;
import app.meter.protocol.Response2;
import app.reader.errors.EnumResult;
import app.reader.errors.ErrorCode;
import app.reader.format.FormattedValue;
import app.reader.format.ReadingFormatter;
import firmware.source.FirmwareSource;
import firmware.source.FirmwareSources;
import meter.reading.MeterProfile;
import meter.reading.MeterValueReader;
import meter.reading.Operation;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Represents the requests send to the heat meters.
 */
public class SonoDeviceRequest {
  /**
   * Holds a mapping with only FWIdentification. It resolves that PID before any module device is
   * known, and it is used as the reply mapping while moduleDevice is null.
   */
  private static final Device defaultMapping = new Device();
  private final MeterProfile transport;
  /**
   * True when the profile has fields; only then are the module-connection and
   * module-identification steps inserted into the sequence.
   */
  private final boolean extendedProtocol;
  private final FirmwareSource deviceRegistry = FirmwareSources.create();
  /**
   * Set from the reply to telegram 1, and handed to the profile before every profile request.
   */
  private SonoDeviceConfiguration configuration = null;
  private Device device;
  private State state = State.NORMAL;
  /**
   * These flags are set while replies are parsed. Each one inserts extra prelude steps, so
   * generateTelegram, getTelegramOffset and transformTelegram must read them consistently.
   */
  private boolean tamperOngoing = false, useAppState = false,
          moduleConnectPending = false, moduleIdentifiedOnly = false, moduleVersionChanged = false;
  /**
   * Module protocol version taken from the first four reply bytes; it is kept here until
   * identification, possibly two steps later, completes the registry lookup.
   */
  private ProtocolVersion firmwareVersion;
  private Device moduleDevice;
  /**
   * accessLevel is the level reported by the meter and requiredAccessLevel is the strictest level
   * needed by this profile. A smaller getValue() is the stricter level, as the comparisons in
   * getResponseStatus and transformTelegram show.
   */
  private AccessLevel accessLevel, requiredAccessLevel;

  static {
    HashMap<String, MappingEntry> map = new HashMap<>();
    map.put(MeterParameter.FWIdentification.name(), new MappingEntry("0x01C4000F", 1));
    defaultMapping.setMapping(map);
  }

  public SonoDeviceRequest(MeterProfile profile) {
    this.transport = profile;
    this.extendedProtocol = profile.hasFields();
  }

  /**
   * Returns the required access level for this telegram.
   * Computed based on the required access levels of included PIDs and records.
   */
  private AccessLevel computeRequiredAccessLevel(Device device) {
    // Starts at END_USER and keeps the level with the smallest value found among the profile's
    // records and its field PIDs. PIDs that cannot be resolved for this device (null) are skipped.
    AccessLevel level = AccessLevel.END_USER;

    for (CommandCode commandCode : transport.getRecords()) {
      if (commandCode.getAccessLevel().getValue() < level.getValue()) {
        level = commandCode.getAccessLevel();
      }
    }

    for (MeterParameter param : transport.getFields()) {
      PidDefinition pid = PidDefinition.fromKey(param, device);
      if (pid != null && pid.getAccess().getValue() < level.getValue()) {
        level = pid.getAccess();
      }
    }

    return level;

  }

  private AccessLevel readAccessLevel(Response2 response) {
    return AccessLevel.byInt(response.getLongValue(MeterParameter.AccessLevel).intValue());
  }

  private ApplicationSetupBits readApplicationSetupBits(Response2 response) {
    // Defaults to zero bits when the reply lacks the value. A formatted value that is not a
    // decimal integer makes the BigInteger constructor throw NumberFormatException.
    ApplicationSetupBits result = new ApplicationSetupBits(new BigInteger("0"));
    MeterValueReader values = MeterValueReader.forDevice(response);
    FormattedValue value = values.readValue(MeterParameter.ApplicationSetupBits);
    if (value != null) {
      result = new ApplicationSetupBits(new BigInteger(value.getFormatted()));
    }

    return result;
  }

  private MbusLogBits readApplicationSetupBitsInstallation(Response2 response) {
    // Same default-to-zero parsing as readApplicationSetupBits, applied to the installation bits.
    MbusLogBits result = new MbusLogBits(new BigInteger("0"));
    MeterValueReader values = MeterValueReader.forDevice(response);
    FormattedValue value = values.readValue(MeterParameter.ApplicationSetupBitsInstallation);
    if (value != null) {
      result = new MbusLogBits(new BigInteger(value.getFormatted()));
    }

    return result;
  }

  private Integer readModuleConnectionStatus(Response2 response) {
    MeterValueReader values = MeterValueReader.forDevice(response);
    // Callers treat a parsed value of 1 as connected, and any other value as not connected.
    Integer status = Integer.valueOf(values.readValue(MeterParameter.ModuleConnectionStatus).getFormatted());

    return status;
  }

  /**
   * Returns the number of prelude steps plus one, because reply indices run one ahead. Without
   * fields there are 4 prelude telegrams, giving 5. With fields there are 9, giving 10, plus 1 for
   * tamper, 2 for a pending connect, 2 for identification-only and 1 for the access level update.
   * For example, with fields, tamper and a pending connect the offset is 13.
   */
  private int getTelegramOffset() {
    int offset = 0;
    if (extendedProtocol) {
      offset = 10;
      if (tamperOngoing) {
        offset += 1;
      }
      if (moduleConnectPending) {
        offset += 2;
      }
      if (moduleVersionChanged) {
        offset += 1;
      }
      if (moduleIdentifiedOnly) {
        offset += 2;
      }
    } else {
      offset = tamperOngoing ? 6 : 5;
    }
    return offset;
  }

  private boolean readUseAppState(Response2 response) {
    FormattedValue value = MeterValueReader.forDevice(response).readValue(MeterParameter.UseAppState);
    // Only the exact text "1" counts as true; a missing value gives false.
    return value != null ? value.getFormatted().equals("1") : false;
  }

  /**
   * Maps the request index to a telegram. Each optional step that has already passed is removed
   * from i before the later checks, so the fixed numbers below apply. For example, with fields,
   * tamper and a pending connect, i = 8 becomes 7 after the tamper step and then 5 after the
   * connect steps, which sends the module's parameter-version query.
   */
  public byte[] generateTelegram(int i) {
    BluetoothApp.getInstance().getLogger().debug("SonoDeviceRequest", "generateTelegram, i=" + i
            + ", state=" + state + " Ongoing Tamper: " + tamperOngoing);
    // Telegrams are produced only in the NORMAL state; any other state returns null.
    if (state == State.NORMAL) {
      if (i == 0) {
        // Starting a new sequence clears the meter and module devices published to the app, so no
        // earlier connection's devices remain.
        BluetoothApp.getInstance().setMeterDevice(null);
        BluetoothApp.getInstance().setModuleDevice(null);
        return ByteUtils.buildCommandFrame(CommandCode.GET_PARAMETER_VERSION);
      } else if (i == 1) {
        // The device was set by the reply to telegram 0; this fetches the configuration and
        // firmware version.
        return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS,
                ByteUtils.encodeParamVarargs(PidDefinition.fromKey(MeterParameter.Configuration, device),
                        PidDefinition.fromKey(MeterParameter.FWVersion, device)));
      } else if (i == 2) {
        return ByteUtils.buildCommandFrame(CommandCode.GET_ALARM_E_CODE);
      } else if (tamperOngoing && i == 3) {
        // Present only when the alarm reply has set tamperOngoing; it shifts every later step by
        // one.
        return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PID,
                ByteUtils.pidToBytes(PidDefinition.fromKey(MeterParameter.TamperStatus, device)));
      }

      if (tamperOngoing) {
        i--;
      }
      if (i == 3) {
        HashSet<PidDefinition> pids = new HashSet<>();
        pids.add(PidDefinition.fromKey(MeterParameter.AccessLevel, device));

        if (device.hasFeature(Feature.ApplicationSetupBits)) {
          pids.add(PidDefinition.fromKey(MeterParameter.ApplicationSetupBits, device));
        }
        if (device.hasFeature(Feature.ApplicationSetupBitsInstallation)) {
          pids.add(PidDefinition.fromKey(MeterParameter.ApplicationSetupBitsInstallation, device));
        }
        // UseAppState is requested only when no tamper is ongoing.
        if (device.hasFeature(Feature.UseAppState) && !tamperOngoing) {
          pids.add(PidDefinition.fromKey(MeterParameter.UseAppState, device));
        }

        return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS, ByteUtils.encodeParamSet(pids));
      } else if (extendedProtocol) {
        if (i == 4) {
          return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PID,
                  ByteUtils.pidToBytes(PidDefinition.fromKey(MeterParameter.ModuleConnectionStatus, device)));
        }

        if (moduleConnectPending) {
          if (i == 5) {
            // Module-directed commands are sent as the payload of MODULE_COMMAND, using the inner
            // command frame with its first byte removed. A later REQUEST_MODULE_RESPONSE telegram
            // fetches the module's answer.
            return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                    ByteUtils.stripFirstByte(ByteUtils.buildCommandFrame(CommandCode.MODULE_CONNECT_REQUEST)));
          } else if (i == 6) {
            // Rechecks the connection status after the connect request; a reply other than 1
            // aborts with NO_MODULE.
            return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PID,
                    ByteUtils.pidToBytes(PidDefinition.fromKey(MeterParameter.ModuleConnectionStatus, device)));
          } else {
            i -= 2;
          }
        }

        if (i == 5) {
          return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                  ByteUtils.stripFirstByte(ByteUtils.buildCommandFrame(CommandCode.GET_PARAMETER_VERSION)));
        } else if (i == 6) {
          return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
        }

        if (moduleIdentifiedOnly) {
          if (i == 7) {
            // The module reported only a version, so its identification is read using
            // defaultMapping, since no module device exists yet.
            return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                    ByteUtils.stripFirstByte(ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PID,
                            ByteUtils.pidToBytes(PidDefinition.fromKey(MeterParameter.FWIdentification, defaultMapping)))));
          } else if (i == 8) {
            return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
          } else {
            i -= 2;
          }
        }

        if (i == 7) {
          // moduleDevice must be set by now, by one of the two identification paths, to resolve
          // these PIDs.
          return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                  ByteUtils.stripFirstByte(ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS,
                          ByteUtils.encodeParamVarargs(PidDefinition.fromKey(MeterParameter.AccessLevel, moduleDevice),
                                  PidDefinition.fromKey(MeterParameter.FWVersion, moduleDevice)))));
        } else if (i == 8) {
          return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
        }

        if (moduleVersionChanged) {
          if (i == 9) {
            // Inserted only when the module's access level value exceeded the meter's.
            return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils
                    .stripFirstByte(ByteUtils.buildCommandFrame(CommandCode.ACCESS_LEVEL_UPDATE_REQUEST)));
          } else {
            i--;
          }
        }

        // After all adjustments i is 9 at the first profile request, so the profile receives
        // indices starting at 0.
        transport.setDeviceInfo(configuration);
        return transport.buildRequest(i - 9, device);

      } else {
        transport.setDeviceInfo(configuration);
        // Without fields the prelude is telegrams 0 to 3, so profile requests start at i = 4.
        return transport.buildRequest(i - 4, device);
      }
    }

    return null;
  }

  public MeterProfile getTransport() {
    return transport;
  }

  public boolean hasAlert(ErrorCode error) {
    return transport.acceptsError(error);
  }

  /**
   * An insufficient access level is reported for every index once both levels are known. The first
   * two replies otherwise always succeed.
   */
  public ErrorCode getResponseStatus(int i) {

    if (accessLevel != null && requiredAccessLevel != null) {
      if (accessLevel.getValue() > requiredAccessLevel.getValue()) {
        //Can't execute telegram due to low access level
        ErrorCode err = ErrorCode.TOO_LOW_ACCESS_LEVEL;
        err.setPrimary(accessLevel);
        err.setSecondary(requiredAccessLevel);
        return err;
      }
    }

    if (i < 2) {
      return ErrorCode.NONE;
    }

    // The offset is reduced by one, so the profile receives i minus the prelude count. For
    // example, without fields or tamper, i = 5 is passed as 1.
    int offset = getTelegramOffset() - 1;

    return transport.resolveState(i - offset, device);
  }

  public Response2 transformTelegram(int i, byte[] responseBytes, ReadingFormatter formatter) throws TelegramException {
    BluetoothApp.getInstance().getLogger().debug("SonoDeviceRequest", "transformTelegram, i=" + i + ", state=" + state);

    int offset = getTelegramOffset();

    // Replies are decoded with the module's mapping once it is identified, and otherwise with
    // defaultMapping.
    Device replyMapping = moduleDevice == null ? defaultMapping : moduleDevice;

    // The last argument is i minus the offset: negative for prelude replies and 0 for the first
    // profile reply.
    Response2 response = new Response2(responseBytes, device, configuration, replyMapping, formatter, i - offset);
    if (state == State.NORMAL && !response.isError()) {
      byte payload[];
      if (i == 1) {
        // The first four payload bytes hold the version, and any remaining bytes hold the
        // identification text.
        ProtocolVersion version = ProtocolVersion.fromBytes(response.getPayload());
        FirmwareVersion identification = null;

        payload = null;
        String ident = "";
        if (response.getPayload().length > 4) {
          payload = Arrays.copyOfRange(response.getPayload(), 4, response.getPayload().length);
          identification = FirmwareVersion.byBytes(payload);
          ident = new String(payload).trim();
        }
        BluetoothApp.getInstance().getLogger().info("SonoDeviceRequest", "Detected device firmware: " + version.toString() + " Device identification: " + ident);
        device = deviceRegistry.getMeterFirmware(version);
        BluetoothApp.getInstance().setMeterDevice(device);

        // Fails when the registry knows no device for the version, or when identification bytes
        // were present but not recognized.
        if (device == null || (response.getPayload().length > 4 && identification == null && payload != null)) {
          ErrorCode err = ErrorCode.UNKNOWN_FIRMWARE;
          err.setDescription(ident + " v" + version.toString());
          throw new TelegramException(Operation.resultOf(err));
        } else {
          device.setFirmwareIdentification(identification);
        }
      } else if (i == 2) {
        MeterValueReader values = MeterValueReader.forDevice(response);

        // Configuration is parsed only from a GET_PIDS reply. A manufacturer other than the single
        // accepted one aborts the whole sequence.
        if (response.getCommandType().equals(CommandCode.GET_PIDS_REPLY)) {
          device.setFwVersion(values.readValue(MeterParameter.FWVersion).getFormatted());
          configuration = new SonoDeviceConfiguration(values.readValue(MeterParameter.Configuration).getFormatted());
          if (!configuration.getManufacturer().equals(SonoDeviceConfiguration.Manufacturer.Obronex)) {
            throw new TelegramException(Operation.resultOf(ErrorCode.UNSUPPORTED_MANUFACTURER));
          } else {
            BluetoothApp.getInstance().setConnection(configuration);
          }
        }
      } else if (i == 3) {
        AlarmBits alarmBits = null;

        if (response.getPayload() != null) {
          alarmBits = AlarmBits.wrap(response.getPayload());
        }

        // With no alarm payload, the reply is marked invalid and pending instead of failing.
        if (alarmBits == null) {
          response.setValid(false);
          response.setPending(true);
        } else {
          if (alarmBits.hasTamperAlert(device)) {
            // A tamper alarm inserts the tamper-status step only when the profile accepts one of
            // the two tamper errors.
            if (hasAlert(ErrorCode.TAMPER_ALERT) || hasAlert(ErrorCode.ONGOING_TAMPER_ALERT)) {
              tamperOngoing = true;
            }
          }
        }
      } else if (tamperOngoing && i == 4) {
        // A reply that is too short or has a zero status is marked partial, and needsRetry then
        // repeats it.
        response.setComplete(response.isLengthValid() && response.getLongValue(MeterParameter.TamperStatus) != 0);
        if (response.isComplete()) {
          tamperOngoing = true;
        } else {
          response.setPartial(true);
        }
      } else if (tamperOngoing && i == 5 || !tamperOngoing && i == 4) {
        if (response.isLengthValid()) {
          device.setApplicationSetupBits(readApplicationSetupBits(response));
          device.setApplicationSetupBitsInstallation(readApplicationSetupBitsInstallation(response));
          this.useAppState = readUseAppState(response);
          response.setRetryable(useAppState);

          accessLevel = readAccessLevel(response);
          requiredAccessLevel = computeRequiredAccessLevel(device);
          // The levels are recorded on the reply only when the meter's level is insufficient for
          // the profile.
          if (accessLevel.getValue() > requiredAccessLevel.getValue()) {
            response.setOriginator(accessLevel);
            response.setResponseTo(requiredAccessLevel);
          }
          BluetoothApp.getInstance().getLogger().info("SonoDeviceRequest", "Heatmeters access level: "
                  + accessLevel + " required access level for request: " + requiredAccessLevel);
        }
      } else if (response.getSequenceNumber() < 0) {
        // Prelude replies beyond the access step carry module data only with fields. In each
        // wrapped exchange, the reply to MODULE_COMMAND is left unparsed, and the following
        // REQUEST_MODULE_RESPONSE reply carries the module's answer in getNested().
        if (extendedProtocol) {
          Response2 modResponse = response.getNested();

          // Removes the tamper step so i == 5 is the module connection status reply.
          // stepAfterConnect also removes the two connect steps, and stepAfterIdentify further
          // removes the two identification steps.
          if (tamperOngoing) {
            i--;
          }
          int stepAfterConnect = moduleConnectPending ? i - 2 : i;
          int stepAfterIdentify = moduleIdentifiedOnly ? stepAfterConnect - 2 : stepAfterConnect;

          if (i == 5) {
            // A status other than 1 inserts the connect request and a second status check, and
            // shifts later steps by two.
            if (1 != readModuleConnectionStatus(response)) {
              moduleConnectPending = true;
            }
          } else if (moduleConnectPending && i == 6) {
          } else if (moduleConnectPending && i == 7) {
            if (1 != readModuleConnectionStatus(response)) {
              throw new TelegramException(Operation.resultOf(ErrorCode.NO_MODULE));
            }
          } else if (stepAfterConnect == 6) {
          } else if (stepAfterConnect == 7) {
            // Fewer than four bytes cannot hold a version and aborts with INVALID_TELEGRAM.
            // Exactly four bytes mean the module sent no identification, which inserts the two
            // identification steps.
            payload = modResponse.getPayload();
            if (payload.length < 4) {
              ErrorCode err = ErrorCode.INVALID_TELEGRAM;
              err.setDescription("0x" + Integer.toHexString(modResponse.getCommandType().getCode()) + " - " + payload.length);
              throw new TelegramException(Operation.resultOf(err));
            }
            firmwareVersion = ProtocolVersion.fromBytes(Arrays.copyOfRange(payload, 0, 4));
            if (payload.length == 4) {
              moduleIdentifiedOnly = true;
            } else {
              byte[] identification = Arrays.copyOfRange(modResponse.getPayload(), 4,
                      modResponse.getPayload().length);
              FirmwareVersion version = FirmwareVersion.byBytes(identification);
              if (version == null) {
                ErrorCode err = ErrorCode.UNKNOWN_MODULE;
                err.setDescription(new String(identification).trim() + " v" + firmwareVersion.toString());
                throw new TelegramException(Operation.resultOf(err));
              }
              // Both an unknown identification and a missing registry entry abort with
              // UNKNOWN_MODULE. Once found, the module device becomes the profile's mapping.
              moduleDevice = deviceRegistry.getModuleFirmware(version.getIdentification(), firmwareVersion);
              if (moduleDevice == null) {
                ErrorCode err = ErrorCode.UNKNOWN_MODULE;
                err.setDescription(version.getIdentification() + " v" + firmwareVersion.toString());
                throw new TelegramException(Operation.resultOf(err));
              }
              moduleDevice.setFirmwareIdentification(version);
              BluetoothApp.getInstance().getLogger().debug("SonoDeviceRequest", "moduleFirmware, codeNumber="
                      + version.getIdentification() + ", version=" + firmwareVersion);
              BluetoothApp.getInstance().setModuleDevice(moduleDevice);
              transport.setMapping(this.moduleDevice);
            }
          } else if (moduleIdentifiedOnly && stepAfterConnect == 8) {
          } else if (moduleIdentifiedOnly && stepAfterConnect == 9) {
            MeterValueReader values = MeterValueReader.forDevice(modResponse);
            // Identification is read from the FWIdentification value that was requested through
            // defaultMapping.
            FirmwareVersion foundFirmware = FirmwareVersion.byString(values.readValue(MeterParameter.FWIdentification).getFormatted());
            if (foundFirmware == null) {
              throw new TelegramException(Operation.resultOf(ErrorCode.UNKNOWN_MODULE));
            }
            moduleDevice = deviceRegistry.getModuleFirmware(foundFirmware.getIdentification(), firmwareVersion);
            if (this.moduleDevice == null) {
              throw new TelegramException(Operation.resultOf(ErrorCode.UNKNOWN_MODULE));
            }
            moduleDevice.setFirmwareIdentification(foundFirmware);
            BluetoothApp.getInstance().setModuleDevice(moduleDevice);
            BluetoothApp.getInstance().getLogger().debug("SonoDeviceRequest", "moduleFirmware, codeNumber="
                    + foundFirmware.getIdentification() + ", version=" + firmwareVersion);
            this.transport.setMapping(this.moduleDevice);
          } else if (stepAfterIdentify == 8) {
          } else if (stepAfterIdentify == 9) {
            MeterValueReader values = MeterValueReader.forDevice(modResponse);
            this.moduleDevice.setFwVersion(values.readValue(MeterParameter.FWVersion).getFormatted());
            AccessLevel meterAccessLevel = readAccessLevel(modResponse);
            // A module access level with a greater value than the meter's inserts the
            // ACCESS_LEVEL_UPDATE_REQUEST step.
            if (meterAccessLevel.getValue() > this.accessLevel.getValue()) {
              moduleVersionChanged = true;
            }
          } else if (moduleVersionChanged) {

          }
        }
      } else if (response.getSequenceNumber() >= 0) {
        // Profile replies carry the access levels, completeness from the tamper flag, retryability
        // from UseAppState, and are marked pending.
        response.setOriginator(accessLevel);
        response.setResponseTo(requiredAccessLevel);
        response.setComplete(tamperOngoing);
        response.setRetryable(useAppState);
        response.setPending(true);
      }
    } else if (response.getSequenceNumber() >= 0) {
      // Error replies and replies outside the NORMAL state at profile steps are marked the same
      // way as regular profile replies.
      response.setOriginator(accessLevel);
      response.setResponseTo(requiredAccessLevel);
      response.setComplete(tamperOngoing);
      response.setRetryable(useAppState);
      response.setPending(true);
    }
    return response;
  }

  public boolean needsRetry(Response2 response) {
    // Partial, retryable, profile-supported or error replies are all retried.
    return response.isPartial() || response.isError() || response.isRetryable() || transport.isSupported(response);
  }

  /**
   * Only NORMAL lets generateTelegram and transformTelegram act on the step sequence.
   */
  private enum State {
    NORMAL,
    FINISHED_EARLY,
    RESPONSE_ERROR
  }

  /**
   * Carries the result built by Operation.resultOf from an ErrorCode; transformTelegram throws it
   * to end the sequence.
   */
  public static class TelegramException extends Exception {
    private final EnumResult error;

    public TelegramException(EnumResult err) {
      this.error = err;
    }

    public EnumResult getError() {
      return error;
    }
  }
}
