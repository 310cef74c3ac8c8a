/*
 * Controls fresh-air units held in a device map and turns system on/off, mode and scene changes
 * into property writes on each device. When the system switch is on, open and addDevice set each
 * device's mode and switches through initDeviceCapacity. changeScene and addDevice then push the
 * current scene's stored setpoints through updateDeviceCapacity. noticeUpdatePropertyValue, an
 * event-bus handler, copies reported property changes back into the current scene. close,
 * syncStopProperties and updateDeviceState(false) switch units off, and syncRunProperties re-sends
 * pending setpoints and re-applies mode and switches. Many setters also reach properties named in
 * a device's bind relevancy data, and properties on linked devices taken from ReallinksEventBus's
 * shared device map.
 */
package com.jalnedex.edgehvac.hvac.business;

import cn.hutool.core.io.FileUtil;

import com.elvishew.xlog.XLog;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.hvac.business.scene.AutoScene;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.business.scene.SceneData;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Lombok generates the accessors for devices, and equals and hashCode also call the superclass
 * versions, so two controllers compare equal only when both this map and the superclass's equality
 * hold.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FreshAirController extends ControllerExtend {

  /**
   * Devices keyed by device id; every loop in this class iterates this map, and getSwitchState and
   * noticeUpdatePropertyValue look incoming ids up in it and ignore ids that are not there.
   */
  private Map<String, Device> devices;

  /**
   * The new instance and the device map go to the inherited setUp, and whatever setUp returns is
   * the result.
   */
  public static FreshAirController of(Map<String, Device> devices) {
    return setUp(new FreshAirController(), devices);
  }

  /**
   * Returns this class's own map, so inherited code that calls getDevices works on the same
   * devices this class iterates.
   */
  @Override
  public Map<String, Device> getDevices() {
    return this.devices;
  }

  /**
   * Reports the device's on/off reading, preferring switchFdbk over switch. The result is empty
   * when the id is unknown or the device has neither property. The value is returned as stored,
   * without conversion to a boolean.
   */
  public Optional<Object> getSwitchState(String did) {
      if (this.devices.get(did) == null) {
          return Optional.empty();
      }
      boolean hasSwitchFdbk = this.devices.get(did).getPropertyMetadataWithId("switchFdbk").isPresent();
      boolean hasSwitch = this.devices.get(did).getPropertyMetadataWithId("switch").isPresent();
      if (hasSwitchFdbk) {
          return Optional.of(this.devices.get(did).getPropertyMetadataWithId("switchFdbk").get().getValue());
      }else if(hasSwitch){
          return Optional.of(this.devices.get(did).getPropertyMetadataWithId("switch").get().getValue());
      }
      return Optional.empty();
  }

  /**
   * Registers a device and then always writes its default scene configuration, with no check for
   * an existing scene file, unlike createBaseSceneConfig. Only when the system switch is on are
   * the mode and switches set and then the current scene's setpoints applied, in that order.
   */
  @Override
  public void addDevice(Device device) {
    super.addDevice(device);
    createBaseSceneConfigWithDevice(device);
    if (this.getCurrentSysState().getSystemSwitch()) {
      initDeviceCapacity(device);
      updateDeviceCapacity(device);
    }
  }

  /**
   * Opens every registered device; the mode used is read from getCurrentModeType inside
   * initDeviceCapacity.
   */
  @Override
  protected void open(ModeType type) {
    devices.values().forEach(this::initDeviceCapacity);
  }

  /**
   * Brings one device up for the current mode. A device not available for that mode is left
   * untouched. Otherwise the mode is written only if some enum mode property offers it, and the
   * switches are turned on either way.
   */
  private void initDeviceCapacity(Device device) {
    ModeType type = getCurrentModeType();
    boolean supported = checkIsSupportMode(type, device);
    if (!device.isAvailable(type.toStr())) {
      return;
    }
    if (supported) {
      XLog.i("set device->" + device.getDeviceId() + " mode type->" + type);
      setMode(device, type);
    }
    // Switches go on even when checkIsSupportMode found no matching mode; setOtherSwitch(true)
    // writes nothing, so humiCSwitch keeps whatever state it had.
    XLog.i("open device->" + device.getDeviceId() + " switch");
    setSwitch(device, true);
    setOtherSwitch(device, true);
    setExFanSwitch(device, true);
    // humiCMode is written only when a product service is present: it gets the ventilate mode
    // string in ventilation and auto in every other mode, and without a service it keeps its
    // previous value.
    if (this.getProductService() != null) {
      if (type.equal(ModeType.VENTILATE)) {
        device.getPropertyMetadataWithId("humiCMode").ifPresent(property -> controlEnumTypeProperty(
            device, property, ModeType.VENTILATE.toStr()));
      } else {
        device.getPropertyMetadataWithId("humiCMode")
            .ifPresent(property -> controlEnumTypeProperty(device, property, "auto"));
      }
    }
  }

  /**
   * Full shutdown of every device. The same sequence also runs in syncRunProperties for
   * unavailable devices and in updateDeviceState(false), so a change to what gets shut down must
   * be made in all three places.
   */
  @Override
  protected void close() {
    devices.values().forEach(device -> {
      setSwitch(device, false);
      setOtherSwitch(device, false);
      setExFanSwitch(device, false);
      setReAirValStat(device, false);
      setFrAirValStat(device, false);
      setSuAirDhSetRate(device, false);
      setSuAirRhSwitch(device, false);
      setSuAirAhSwitch(device, false);
      setSuAirDhSwitch(device, false);
      setUnitwaterPumpSwitch(device,false);
      // close other mode type
      device.getProperties().stream().filter(
              propertyMetadata -> propertyMetadata.getId().contains("mode") && !propertyMetadata.getId().endsWith("Fdbk") && propertyMetadata.isWritable())
          .forEach(propertyMetadata -> {
            // Targets writable properties whose id contains lowercase mode and does not end in
            // Fdbk. The match is case-sensitive, so an id such as humiCMode is not closed here,
            // and feedback properties are never written.
            controlEnumTypeProperty(device, propertyMetadata, "close");
          });
    });
  }

  /**
   * Writes default scenes only for devices with no file at Scene.getScenePath() followed by the
   * device id, so scene files that already exist are kept.
   */
  @Override
  public void createBaseSceneConfig() {
    devices.values().forEach(device -> {
      if (FileUtil.exist(Scene.getScenePath() + device.getDeviceId())) {
        return;
      }
      createBaseSceneConfigWithDevice(device);
    });
  }

  /**
   * Builds the four AUTO scenes for one device from the product service's freshAir setpoint map
   * and stores them as JSON through AutoScene. Any failure, such as a missing product service or a
   * missing or non-numeric key, is caught and logged, and nothing is stored for that device.
   */
  private void createBaseSceneConfigWithDevice(Device device) {
    try {
      SceneData sceneData = new SceneData();
      sceneData.setDeviceType("freshair");
      sceneData.setDeviceId(device.getDeviceId());
      HashMap<String, Object> setPointConfig = getProductService().getProperties()
          .getFreshAir();
      // Each setpoint goes through String.valueOf and BigDecimal, so a value may be a number or a
      // numeric string. intValue drops the fraction: 25.6 becomes 25 and -3.9 becomes -3. A
      // missing key becomes the text null, which BigDecimal rejects, ending the whole method in
      // the catch block.
      int suAirTarTempCo = new BigDecimal(String.valueOf(setPointConfig.get("suAirTarTempCo")))
          .intValue();
      int suAirTarTempHe = new BigDecimal(String.valueOf(setPointConfig.get("suAirTarTempHe")))
          .intValue();
      int suAirTarHumiCo = new BigDecimal(String.valueOf(setPointConfig.get("suAirTarHumiCo")))
          .intValue();
      int suAirTarHumiHe = new BigDecimal(String.valueOf(setPointConfig.get("suAirTarHumiHe")))
          .intValue();
      int reAirTarTempCo = new BigDecimal(String.valueOf(setPointConfig.get("reAirTarTempCo")))
          .intValue();
      int reAirTarTempHe = new BigDecimal(String.valueOf(setPointConfig.get("reAirTarTempHe")))
          .intValue();
      int reAirTarHumiCo = new BigDecimal(String.valueOf(setPointConfig.get("reAirTarHumiCo")))
          .intValue();
      int reAirTarHumiHe = new BigDecimal(String.valueOf(setPointConfig.get("reAirTarHumiHe")))
          .intValue();

      int suAirTarDewP = new BigDecimal(String.valueOf(setPointConfig.get("suAirTarDewP")))
              .intValue();
      int reAirTarDewP = new BigDecimal(String.valueOf(setPointConfig.get("reAirTarDewP")))
              .intValue();

      // Scene keys are the AUTO scene type name, a hyphen and the mode string, and
      // updateDeviceCapacity rebuilds the same form to read them. Refrigeration, dehumidity and
      // ventilate all use the Co setpoints. Only heating uses the He ones, and both dew points are
      // shared by all four.
      SceneData.Scene refrigeration = createScene(suAirTarTempCo, suAirTarHumiCo, suAirTarDewP, reAirTarTempCo,
          reAirTarHumiCo, reAirTarDewP);
      sceneData.getSceneContent()
          .put(SceneType.AUTO.getName() + "-" + ModeType.REFRIGERATION.toStr(), refrigeration);
      SceneData.Scene heating = createScene(suAirTarTempHe, suAirTarHumiHe, suAirTarDewP, reAirTarTempHe,
          reAirTarHumiHe, reAirTarDewP);
      sceneData.getSceneContent()
          .put(SceneType.AUTO.getName() + "-" + ModeType.HEATING.toStr(), heating);
      SceneData.Scene dehumi = createScene(suAirTarTempCo, suAirTarHumiCo, suAirTarDewP, reAirTarTempCo,
          reAirTarHumiCo, reAirTarDewP);
      sceneData.getSceneContent()
          .put(SceneType.AUTO.getName() + "-" + ModeType.DEHUMIDITY.toStr(), dehumi);
      SceneData.Scene ventilate = createScene(suAirTarTempCo, suAirTarHumiCo, suAirTarDewP, reAirTarTempCo,
          reAirTarHumiCo, reAirTarDewP);
      sceneData.getSceneContent()
          .put(SceneType.AUTO.getName() + "-" + ModeType.VENTILATE.toStr(), ventilate);
      AutoScene autoScene = new AutoScene();
      autoScene.storeDeviceSceneData(device.getDeviceId(), sceneData.toJson(SceneData.class));
    } catch (Exception e) {
      XLog.e("create baseScene config", e);
    }
  }

  /**
   * Every default scene starts with fan speed lowWind and frAirValStat true. Temperatures and
   * humidities are stored under the Alone keys, which updateDeviceCapacity reads first and
   * noticeUpdatePropertyValue updates.
   */
  private SceneData.Scene createScene(Object suAirTarTemp, Object suAirTarHumi, Object suAirTarDewP,
      Object reAirTarTemp,
      Object reAirTarHumi, Object reAirTarDewP) {
    SceneData.Scene scene = new SceneData.Scene();
    scene.getParams().put("suAirSetFanSp", "lowWind");
    scene.getParams().put("frAirValStat", true);
    scene.getParams().put("suAirTarTempAlone", suAirTarTemp);
    scene.getParams().put("suAirTarHumiAlone", suAirTarHumi);
    scene.getParams().put("suAirTarDewP", suAirTarDewP);
    scene.getParams().put("reAirTarDewP", reAirTarDewP);
    scene.getParams().put("reAirTarTempAlone", reAirTarTemp);
    scene.getParams().put("reAirTarHumiAlone", reAirTarHumi);
    return scene;
  }

  /**
   * Reconciles each device with the running system. Devices unavailable in the current mode get
   * the full shutdown. The others have pending setpoints re-sent, their mode re-synced, their
   * switches turned on and the water pump set by mode.
   */
  @Override
  public void syncRunProperties() {
    devices.values().forEach(device -> {
      if (!device.isAvailable(getCurrentModeType().toStr())) {
        setSwitch(device, false);
        setOtherSwitch(device, false);
        setExFanSwitch(device, false);
        setReAirValStat(device, false);
        setFrAirValStat(device, false);
        setSuAirDhSetRate(device, false);
        setSuAirRhSwitch(device, false);
        setSuAirAhSwitch(device, false);
        setSuAirDhSwitch(device, false);
        setUnitwaterPumpSwitch(device,false);
        device.getProperties().stream().filter(
                propertyMetadata -> propertyMetadata.getId().contains("mode") && !propertyMetadata.getId().endsWith("Fdbk") && propertyMetadata.isWritable())
            .forEach(propertyMetadata -> {
              controlEnumTypeProperty(device, propertyMetadata, "close");
            });
        // Returning from the lambda moves on to the next device, so an unavailable device skips
        // the setpoint, mode and switch steps below.
        return;
      }
      //sync baseSetValue to device
      device.getPropertyMetadataWithId("suAirTarTemp")
          .filter(propertyMetadata -> propertyMetadata.getSValue() != null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue()))
          .ifPresent(propertyMetadata -> {
            // Reached only when the property has a non-null sValue that differs from its reported
            // value. The test uses Object.equals, so equal numbers of different boxed types, such
            // as Integer 24 and Double 24.0, still count as different and are re-sent.
            XLog.i("sync device->" + device.getDeviceId() + " property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
            controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getSValue());
          });
      // The same check repeats for each of the eight setpoint ids; a device that lacks an id gets
      // an empty Optional and nothing is sent for it.
      device.getPropertyMetadataWithId("reAirTarTemp")
          .filter(propertyMetadata -> propertyMetadata.getSValue() != null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue()))
          .ifPresent(propertyMetadata -> {
            XLog.i("sync device->" + device.getDeviceId() + " property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
            controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getSValue());
          });
      device.getPropertyMetadataWithId("suAirTarTempAlone")
          .filter(propertyMetadata -> propertyMetadata.getSValue() != null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue()))
          .ifPresent(propertyMetadata -> {
            XLog.i("sync device->" + device.getDeviceId() + " property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
            controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getSValue());
          });
      device.getPropertyMetadataWithId("suAirTarHumiAlone")
          .filter(propertyMetadata -> propertyMetadata.getSValue() != null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue()))
          .ifPresent(propertyMetadata -> {
            XLog.i("sync device->" + device.getDeviceId() + " property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
            controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getSValue());
          });
      device.getPropertyMetadataWithId("suAirTarDewP")
              .filter(propertyMetadata -> propertyMetadata.getSValue() != null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue()))
              .ifPresent(propertyMetadata -> {
                XLog.i("sync device->" + device.getDeviceId() + " property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
                controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getSValue());
              });
      device.getPropertyMetadataWithId("reAirTarDewP")
              .filter(propertyMetadata -> propertyMetadata.getSValue() != null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue()))
              .ifPresent(propertyMetadata -> {
                XLog.i("sync device->" + device.getDeviceId() + " property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
                controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getSValue());
              });
      device.getPropertyMetadataWithId("reAirTarTempAlone")
          .filter(propertyMetadata -> propertyMetadata.getSValue() != null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue()))
          .ifPresent(propertyMetadata -> {
            XLog.i("sync device->" + device.getDeviceId() + " property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
            controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getSValue());
          });
      device.getPropertyMetadataWithId("reAirTarHumiAlone")
          .filter(propertyMetadata -> propertyMetadata.getSValue() != null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue()))
          .ifPresent(propertyMetadata -> {
            XLog.i("sync device->" + device.getDeviceId() + " property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
            controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getSValue());
          });

      // sync mode
      syncMode(device, getCurrentModeType().toStr());
      // sync switch
      setSwitch(device, true);
      setOtherSwitch(device, true);
      setExFanSwitch(device, true);
      // The pump runs in every mode whose main value differs from ventilate's; in ventilation it
      // is switched off even though the unit's switches were just turned on.
      setUnitwaterPumpSwitch(device,!getCurrentModeType().getMain().equals(ModeType.VENTILATE.getMain()));
    });
  }

  /**
   * Stop sync closes the auxiliary functions, the water pump and writable mode properties. Unlike
   * close, it leaves switch, exFanSwitch and both air-valve states as they are.
   */
  @Override
  public void syncStopProperties() {
    devices.values().forEach(device -> {
      // sync switch
      setOtherSwitch(device, false);
      setSuAirDhSetRate(device, false);
      setSuAirRhSwitch(device, false);
      setSuAirAhSwitch(device, false);
      setSuAirDhSwitch(device, false);
      setUnitwaterPumpSwitch(device,false);
      // set other mode type close
      device.getProperties().stream().filter(
              propertyMetadata -> propertyMetadata.getId().contains("mode") && !propertyMetadata.getId().endsWith("Fdbk") && propertyMetadata.isWritable())
          .forEach(propertyMetadata -> {
            controlEnumTypeProperty(device, propertyMetadata, "close");
          });
    });
  }

  /**
   * Turns one device on or off. The on branch writes only the switch, other and exFanSwitch
   * settings, with no mode or setpoint. The off branch is the same full shutdown used by close.
   */
  @Override
  protected void updateDeviceState(Device device, Boolean state) {
    if (state) {
      setSwitch(device, true);
      setOtherSwitch(device, true);
      setExFanSwitch(device, true);
    } else {
      setSwitch(device, false);
      setOtherSwitch(device, false);
      setExFanSwitch(device, false);
      setReAirValStat(device, false);
      setFrAirValStat(device, false);
      setSuAirDhSetRate(device, false);
      setSuAirRhSwitch(device, false);
      setSuAirAhSwitch(device, false);
      setSuAirDhSwitch(device, false);
      setUnitwaterPumpSwitch(device,false);
      // close other mode type
      device.getProperties().stream().filter(
              propertyMetadata -> propertyMetadata.getId().contains("mode") && !propertyMetadata.getId().endsWith("Fdbk") && propertyMetadata.isWritable())
          .forEach(propertyMetadata -> {
            controlEnumTypeProperty(device, propertyMetadata, "close");
          });
    }
  }

  /**
   * The scene is stored even while the system is off, so later addDevice calls and scene updates
   * use it. Only when the switch is on are setpoints pushed, and then only to devices available in
   * the current mode.
   */
  @Override
  public void changeScene(Scene scene) {
    this.setCurrentScene(scene);
    if (!this.getCurrentSysState().getSystemSwitch()) {
      return;
    }
    this.devices.values().stream()
        .filter(device -> device.isAvailable(this.getCurrentModeType().toStr()))
        .forEach(this::updateDeviceCapacity);
  }

  /**
   * Applies the current scene's stored parameters to one device. process turns the device's stored
   * JSON into SceneData, and a null result skips the device. Parameters come from the entry keyed
   * by scene type name, a hyphen and the scene's own current mode string; that entry must exist,
   * because every lookup below dereferences it directly.
   */
  private void updateDeviceCapacity(Device device) {
    String deviceSceneConfig = getCurrentScene().getDeviceSceneData(device.getDeviceId());
    SceneData sceneData = (SceneData) getCurrentScene().process(device, deviceSceneConfig);
    if (sceneData == null) {
      return;
    }
    // The fan speed must be a String and frAirValStat a Boolean or the casts throw; the numeric
    // setpoints are passed on untyped to controlNumTypeProperty.
    this.setSuAirFanSp(device, (String) sceneData.getSceneContent()
        .get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode()
            .toStr()).getParams().get("suAirSetFanSp"));
    this.setFrAirValStat(device, (Boolean) sceneData.getSceneContent()
        .get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode()
            .toStr()).getParams().get("frAirValStat"));
    this.setSuAirTarHumi(device, sceneData.getSceneContent()
        .get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode()
            .toStr()).getParams().get("suAirTarHumiAlone"));
    this.setReAirTarHumi(device, sceneData.getSceneContent()
        .get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode()
            .toStr()).getParams().get("reAirTarHumiAlone"));
    // Dew points may be absent from a scene's parameters; the two dew-point setters ignore null,
    // while the humidity setters above do not check for it.
    this.setSuAirTarDewP(device, sceneData.getSceneContent()
            .get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode()
                    .toStr()).getParams().get("suAirTarDewP"));
    this.setReAirTarDewP(device, sceneData.getSceneContent()
            .get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode()
                    .toStr()).getParams().get("reAirTarDewP"));
    // The Alone key is preferred and the plain key is the fallback: parameters holding only
    // suAirTarTemp 23 send 23, while parameters with suAirTarTempAlone 21 send 21 whatever
    // suAirTarTemp holds.
    Object o = sceneData.getSceneContent()
        .get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode()
            .toStr()).getParams().get("suAirTarTempAlone");
    if (o != null) {
      this.setSuAirTarTemp(device, o);
    }else {
      this.setSuAirTarTemp(device, sceneData.getSceneContent()
          .get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode()
              .toStr()).getParams().get("suAirTarTemp"));
    }
    // Same preference for return air: reAirTarTempAlone first, then reAirTarTemp.
    Object r = sceneData.getSceneContent()
        .get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode()
            .toStr()).getParams().get("reAirTarTempAlone");
    if (r != null) {
      this.setReAirTarTemp(device, r);
    }else {
      this.setReAirTarTemp(device, sceneData.getSceneContent()
          .get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode()
              .toStr()).getParams().get("reAirTarTemp"));
    }

  }

  /**
   * Guava EventBus handler for property reports. Each recognised key is copied into the current
   * scene under its scene parameter name, and nothing is sent to devices here. Events are dropped
   * while the system switch is off or when the device id is not in this controller's map.
   * Exceptions, such as a non-String deviceId, are logged instead of propagated.
   */
  @Subscribe
  public void noticeUpdatePropertyValue(HashMap<String, Object> eventValue) {
    if (!this.getCurrentSysState().getSystemSwitch()) {
      return;
    }
    try {
      // get device by deviceId
      String deviceId = (String) eventValue.get("deviceId");
      if (this.devices.get(deviceId) == null) {
        return;
      }
      if (eventValue.get("suAirSetFanSp") != null) {
        this.getCurrentScene().updateSceneData(deviceId, "suAirSetFanSp",
            eventValue.get("suAirSetFanSp"));
      }
      if (eventValue.get("frAirValStat") != null) {
        this.getCurrentScene()
            .updateSceneData(deviceId, "frAirValStat", eventValue.get("frAirValStat"));
      }
      // update suAirTarTemp
      if (eventValue.get("suAirTarTemp") != null) {
        // suAirTarTemp and suAirTarTempAlone both land on suAirTarTempAlone, and the checks run in
        // order, so when several are present the last call carries the final value.
        this.getCurrentScene()
            .updateSceneData(deviceId, "suAirTarTempAlone", eventValue.get("suAirTarTemp"));
      }
      if (eventValue.get("suAirTarTempAlone") != null) {
        this.getCurrentScene()
            .updateSceneData(deviceId, "suAirTarTempAlone", eventValue.get("suAirTarTempAlone"));
      }
      if (eventValue.get("suAirTarHumiAlone") != null) {
        this.getCurrentScene()
            .updateSceneData(deviceId, "suAirTarHumiAlone", eventValue.get("suAirTarHumiAlone"));
      }
      if (eventValue.get("reAirTarTempAlone") != null) {
        this.getCurrentScene()
            .updateSceneData(deviceId, "reAirTarTempAlone", eventValue.get("reAirTarTempAlone"));
      }
      if (eventValue.get("reAirTarHumiAlone") != null) {
        this.getCurrentScene()
            .updateSceneData(deviceId, "reAirTarHumiAlone", eventValue.get("reAirTarHumiAlone"));
      }
      // This check runs after the reAirTarTempAlone one, so when both are present the reAirTarTemp
      // value is passed last.
      if (eventValue.get("reAirTarTemp") != null) {
        this.getCurrentScene().updateSceneData(deviceId, "reAirTarTempAlone", eventValue.get("reAirTarTemp"));
      }
      // Mode-specific supply temperatures count only in their own mode and come after the generic
      // keys. In refrigeration with suAirTarTemp 24 and suAirTarTempRGT 22, updateSceneData is
      // called with 24 and then 22, and a suAirTarTempHeat entry would be ignored.
      if (eventValue.get("suAirTarTempRGT") != null && Objects.equals(this.getCurrentModeType().toStr(),
          ModeType.REFRIGERATION.toStr())) {
        this.getCurrentScene().updateSceneData(deviceId, "suAirTarTempAlone", eventValue.get("suAirTarTempRGT"));
      }
      if (eventValue.get("suAirTarTempHeat") != null && Objects.equals(this.getCurrentModeType().toStr(),
          ModeType.HEATING.toStr())) {
        this.getCurrentScene().updateSceneData(deviceId, "suAirTarTempAlone", eventValue.get("suAirTarTempHeat"));
      }
      if (eventValue.get("suAirTarTempDehumi") != null && Objects.equals(this.getCurrentModeType().toStr(),
          ModeType.DEHUMIDITY.toStr())) {
        this.getCurrentScene().updateSceneData(deviceId, "suAirTarTempAlone", eventValue.get("suAirTarTempDehumi"));
      }
      if (eventValue.get("suAirTarDewP") != null) {
        this.getCurrentScene()
                .updateSceneData(deviceId, "suAirTarDewP", eventValue.get("suAirTarDewP"));
      }
      if (eventValue.get("reAirTarDewP") != null) {
        this.getCurrentScene()
                .updateSceneData(deviceId, "reAirTarDewP", eventValue.get("reAirTarDewP"));
      }
    } catch (Exception e) {
      XLog.e("freshAir notice update propertyValue failure, exception->", e);
    }
  }

  /**
   * check device product supported mode
   */
  private boolean checkIsSupportMode(ModeType type, Device device) {
    // AtomicBoolean lets the lambda record a hit. Every property whose id contains mode is
    // scanned, including feedback and read-only ones, but only enum-typed ones count. Any element
    // key that contains the mode string as a substring is a match, so one hit in any such property
    // returns true. A null mode string throws from requireNonNull.
    AtomicBoolean isSupport = new AtomicBoolean(false);
    device.getProperties().stream()
        .filter(propertyMetadata -> propertyMetadata.getId().contains("mode")).forEach(property -> {
          if (!(property.getMetaDataType() instanceof EnumType)) {
            return;
          }
          EnumType enumType = (EnumType) property.getMetaDataType();
          enumType.getElements().stream()
              .filter(elem -> elem.getKey().contains(Objects.requireNonNull(type.toStr())))
              .findFirst().ifPresent(val -> isSupport.set(true));
        });
    return isSupport.get();
  }

  /**
   * setSuAirDhSetRate
   *
   * @param device device
   * @param val    val
   */
  public void setSuAirDhSetRate(Device device, Boolean val) {
    // Writes suAirDhSetRate only when the reported value differs from val, so no command goes out
    // when nothing would change. val must be non-null because equals is called on it. A reported
    // value of another type, such as 0, never equals a Boolean, so it is always rewritten.
    device.getPropertyMetadataWithId("suAirDhSetRate").ifPresent(switchProperty -> {
      if (val.equals(switchProperty.getValue())) {
        return;
      }
      XLog.i(
          "set device->" + device.getDeviceId() + " suAirDhSetRate, key->"
              + val);
      controlBoolTypeProperty(
          device, switchProperty, val);
    });
  }

  /**
   * setSuAirRhSwitch
   *
   * @param device device
   * @param val    val
   */
  public void setSuAirRhSwitch(Device device, Boolean val) {
    // Same change-only write as setSuAirDhSetRate, applied to suAirRhSwitch.
    device.getPropertyMetadataWithId("suAirRhSwitch").ifPresent(switchProperty -> {
      if (val.equals(switchProperty.getValue())) {
        return;
      }
      XLog.i(
          "set device->" + device.getDeviceId() + " suAirRhSwitch, key->"
              + val);
      controlBoolTypeProperty(
          device, switchProperty, val);
    });
  }

  /**
   * setSuAirAhSwitch
   *
   * @param device device
   * @param val    val
   */
  public void setSuAirAhSwitch(Device device, Boolean val) {
    // Sets up to three properties, suAirAhEnable, suAirAhSwitch and humiCSwitch, each written only
    // if it differs from val. humiCSwitch is shared with setSuAirDhSwitch, so whichever of the two
    // runs last decides its state.
    device.getPropertyMetadataWithId("suAirAhEnable").ifPresent(switchProperty -> {
      if (val.equals(switchProperty.getValue())) {
        return;
      }
      XLog.i(
          "set device->" + device.getDeviceId() + " suAirAhEnable, key->"
              + val);
      controlBoolTypeProperty(
          device, switchProperty, val);
    });
    device.getPropertyMetadataWithId("suAirAhSwitch").ifPresent(switchProperty -> {
      if (val.equals(switchProperty.getValue())) {
        return;
      }
      XLog.i(
          "set device->" + device.getDeviceId() + " suAirAhSwitch, key->"
              + val);
      controlBoolTypeProperty(
          device, switchProperty, val);
    });
    device.getPropertyMetadataWithId("humiCSwitch").ifPresent(switchProperty -> {
      if (val.equals(switchProperty.getValue())) {
        return;
      }
      XLog.i(
          "set device->" + device.getDeviceId() + " humiCSwitch, key->"
              + val);
      controlBoolTypeProperty(
          device, switchProperty, val);
    });
    // Only an enable request points humiCMode at suAirAhSwitch; disabling leaves humiCMode as it
    // was.
    if (val) {
      device.getPropertyMetadataWithId("humiCMode")
          .ifPresent(property -> controlEnumTypeProperty(device, property, "suAirAhSwitch"));
    }
    // Linked devices come from the deviceLink expansion, and only entries with type equip and
    // funcType suAirAhSwitch act. Missing fields become empty strings, so they never match. Ids
    // absent from ReallinksEventBus's device map and non-writable targets are skipped; boolean
    // targets get val and others get 1 or 0.
    if (device.getDeviceExpand("deviceLink").isPresent()) {
      ArrayList<LinkedHashMap<String, Object>> links = (ArrayList<LinkedHashMap<String, Object>>) device.getDeviceExpand(
          "deviceLink").get();
      for (LinkedHashMap<String, Object> link : links) {
        String type = (link.get("type") != null ? link.get("type").toString() : "");
        String funcType = (link.get("funcType") != null ? link.get("funcType").toString() : "");
        String deviceId = (link.get("deviceId") != null ? link.get("deviceId").toString() : "");
        String sPropertyId = (link.get("sPropertyId") != null ? link.get("sPropertyId").toString() : "");
        if (Objects.equals(type, "equip") && Objects.equals(funcType, "suAirAhSwitch")) {
          Device linkedDevice = ReallinksEventBus.getDevices().get(deviceId);
          if (linkedDevice != null) {
            linkedDevice.getPropertyMetadataWithId(sPropertyId).ifPresent(property -> {
              if (!property.isWritable()) {
                return;
              }
              if (property.getMetaDataType() instanceof BooleanType) {
                controlBoolTypeProperty(linkedDevice, property, val);
              } else {
                controlNumTypeProperty(linkedDevice, property, val ? 1 : 0);
              }
            });
          }
        }
      }
    }
    // On enable, the mode is re-synced with the extra humi argument after all switches and links
    // have been written.
    if (val) {
      this.syncMode(device, getCurrentModeType().toStr(), "humi");
    }
  }

  /**
   * Counterpart of setSuAirAhSwitch for suAirDhSwitch. It writes suAirDhSwitch and the shared
   * humiCSwitch on change, points humiCMode at suAirDhSwitch on enable, follows equip links with
   * funcType suAirDhSwitch, and re-syncs the mode with dehumi.
   */
  public void setSuAirDhSwitch(Device device, Boolean val) {
    device.getPropertyMetadataWithId("suAirDhSwitch").ifPresent(switchProperty -> {
      if (val.equals(switchProperty.getValue())) {
        return;
      }
      XLog.i(
          "set device->" + device.getDeviceId() + " suAirDhSwitch, key->"
              + val);
      controlBoolTypeProperty(
          device, switchProperty, val);
    });
    device.getPropertyMetadataWithId("humiCSwitch").ifPresent(switchProperty -> {
      if (val.equals(switchProperty.getValue())) {
        return;
      }
      XLog.i(
          "set device->" + device.getDeviceId() + " humiCSwitch, key->"
              + val);
      controlBoolTypeProperty(
          device, switchProperty, val);
    });
    if (val) {
      device.getPropertyMetadataWithId("humiCMode")
          .ifPresent(property -> controlEnumTypeProperty(device, property, "suAirDhSwitch"));
    }
    if (device.getDeviceExpand("deviceLink").isPresent()) {
      ArrayList<LinkedHashMap<String, Object>> links = (ArrayList<LinkedHashMap<String, Object>>) device.getDeviceExpand(
          "deviceLink").get();
      for (LinkedHashMap<String, Object> link : links) {
        String type = (link.get("type") != null ? link.get("type").toString() : "");
        String funcType = (link.get("funcType") != null ? link.get("funcType").toString() : "");
        String deviceId = (link.get("deviceId") != null ? link.get("deviceId").toString() : "");
        String sPropertyId = (link.get("sPropertyId") != null ? link.get("sPropertyId").toString() : "");
        if (Objects.equals(type, "equip") && Objects.equals(funcType, "suAirDhSwitch")) {
          Device linkedDevice = ReallinksEventBus.getDevices().get(deviceId);
          if (linkedDevice != null) {
            linkedDevice.getPropertyMetadataWithId(sPropertyId).ifPresent(property -> {
              if (!property.isWritable()) {
                return;
              }
              if (property.getMetaDataType() instanceof BooleanType) {
                controlBoolTypeProperty(linkedDevice, property, val);
              } else {
                controlNumTypeProperty(linkedDevice, property, val ? 1 : 0);
              }
            });
          }
        }
      }
    }
    if (val) {
      this.syncMode(device, getCurrentModeType().toStr(), "dehumi");
    }
  }

  /**
   * Unlike the switch setters, this and updateHumiditySet write on every call with no comparison
   * to the current value; a device without the property is left alone.
   */
  public void setHumidity(Device device, Object val) {
    device.getPropertyMetadataWithId("humidity").ifPresent(property -> {
      XLog.i(
          "set device->" + device.getDeviceId() + " humidity, value->"
              + val);
      controlNumTypeProperty(
          device, property, val);
    });
  }

  public void updateHumiditySet(Device device, Object val) {
    device.getPropertyMetadataWithId("humiSet").ifPresent(property -> {
      XLog.i(
          "set device->" + device.getDeviceId() + " humiSet, value->"
              + val);
      controlNumTypeProperty(
          device, property, val);
    });
  }

  /**
   * Broadcast form that writes the key to every device having suAirSetFanSp, without logging; the
   * per-device overload below logs each write.
   */
  public void setSuAirFanSp(String key) {
    this.devices.values().forEach(device -> {
      device.getPropertyMetadataWithId("suAirSetFanSp").ifPresent(property -> {
        controlEnumTypeProperty(device, property, key);
      });
    });
  }

  public void setSuAirFanSp(Device device, String key) {
    device.getPropertyMetadataWithId("suAirSetFanSp").ifPresent(property -> {
      XLog.i("set device->" + device.getDeviceId() + " suAirFanSp, key->"
          + key);
      controlEnumTypeProperty(device, property, key);
    });
  }

  /**
   * Same pattern as the per-device setSuAirFanSp, applied to exAirSetFanSp.
   */
  public void setExAirFanSp(Device device, String key) {
    device.getPropertyMetadataWithId("exAirSetFanSp").ifPresent(property -> {
      XLog.i("set device->" + device.getDeviceId() + " exAirSettFanSp, key->"
          + key);
      controlEnumTypeProperty(device, property, key);
    });
  }

  /**
   * Linked devices are written first, then the device's own wwwSetRate. Links here are matched by
   * funcType alone, without the equip type check used by the switch setters, and val always goes
   * through controlNumTypeProperty.
   */
  public void setWwwSetRate(Device device, Object val) {
    if (device.getDeviceExpand("deviceLink").isPresent()) {
      ArrayList<LinkedHashMap<String, Object>> links = (ArrayList<LinkedHashMap<String, Object>>) device.getDeviceExpand(
          "deviceLink").get();
      for (LinkedHashMap<String, Object> link : links) {
        String funcType = (link.get("funcType") != null ? link.get("funcType").toString() : "");
        String deviceId = (link.get("deviceId") != null ? link.get("deviceId").toString() : "");
        String sPropertyId = (link.get("sPropertyId") != null ? link.get("sPropertyId").toString() : "");
        if (Objects.equals(funcType, "wwwSetRate")) {
          Device linkedDevice = ReallinksEventBus.getDevices().get(deviceId);
          if (linkedDevice != null) {
            linkedDevice.getPropertyMetadataWithId(sPropertyId).ifPresent(property -> {
              if (!property.isWritable()) {
                return;
              }
              controlNumTypeProperty(linkedDevice, property, val);

            });
          }
        }
      }
    }
    device.getPropertyMetadataWithId("wwwSetRate").ifPresent(property -> {
      controlNumTypeProperty(device, property, val);
    });
  }

  /**
   * Sets the reAirValStat state in three places: the device's own reAirValStat, writable
   * properties on the same device named by bind relevancy entries with funcType reAirValStat, and
   * linked devices.
   */
  public void setReAirValStat(Device device, Boolean state) {
    device.getPropertyMetadataWithId("reAirValStat").ifPresent(property -> {
      controlBoolTypeProperty(device, property, state);
    });
    if (device.getMetaExpand("bind").isPresent()) {
      LinkedHashMap<String, Object> bindMap = (LinkedHashMap<String, Object>) device.getMetaExpand("bind")
          .get();
      // A bind map without a relevancy entry yields an empty list, so the loop is skipped.
      ArrayList<LinkedHashMap<String, Object>> relevancies =
          bindMap.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bindMap
              .get("relevancy") : new ArrayList<>();
      for (LinkedHashMap<String, Object> relevancy : relevancies) {
        String funcType = (relevancy.get("funcType") != null ? relevancy.get("funcType").toString() : "");
        String sPropertyId = (relevancy.get("sPropertyId") != null ? relevancy.get("sPropertyId").toString() : "");
        if (Objects.equals(funcType, "reAirValStat")) {
          device.getPropertyMetadataWithId(sPropertyId).ifPresent(property -> {
            if (!property.isWritable()) {
              return;
            }
            controlBoolTypeProperty(device, property, state);
          });
        }
      }
    }
    if (device.getDeviceExpand("deviceLink").isPresent()) {
      ArrayList<LinkedHashMap<String, Object>> links = (ArrayList<LinkedHashMap<String, Object>>) device.getDeviceExpand(
          "deviceLink").get();
      for (LinkedHashMap<String, Object> link : links) {
        String funcType = (link.get("funcType") != null ? link.get("funcType").toString() : "");
        String deviceId = (link.get("deviceId") != null ? link.get("deviceId").toString() : "");
        String sPropertyId = (link.get("sPropertyId") != null ? link.get("sPropertyId").toString() : "");
        // Three link kinds are recognised: plain and Open links receive the state as 1 or 0, and
        // Close links receive the inverse.
        if (Objects.equals(funcType, "reAirValStat") || Objects.equals(funcType, "reAirValStatOpen") || Objects.equals(funcType, "reAirValStatClose")) {
          Device linkedDevice = ReallinksEventBus.getDevices().get(deviceId);
          if (linkedDevice != null) {
            linkedDevice.getPropertyMetadataWithId(sPropertyId).ifPresent(property -> {
              if (!property.isWritable()) {
                return;
              }
              int openVal = state  ? 1 : 0;
              // For a Close link the value flips. State false gives openVal 0, then 1 - 0 = 1, so
              // the Close output is turned on; state true sends 0.
              if(Objects.equals(funcType, "reAirValStatClose")){
                openVal = 1 - openVal; // 0 or 1
              }
              if (property.getMetaDataType() instanceof BooleanType) {
                controlBoolTypeProperty(linkedDevice, property, openVal == 1);
              } else {
                controlNumTypeProperty(linkedDevice, property, openVal);
              }
            });
          }
        }
      }
    }
  }

  /**
   * Same three targets as setReAirValStat, but for frAirValStat, and here the device's own
   * property is written last rather than first.
   */
  public void setFrAirValStat(Device device, Boolean state) {
    if (device.getMetaExpand("bind").isPresent()) {
      LinkedHashMap<String, Object> bindMap = (LinkedHashMap<String, Object>) device.getMetaExpand("bind")
          .get();
      ArrayList<LinkedHashMap<String, Object>> relevancies =
          bindMap.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bindMap
              .get("relevancy") : new ArrayList<>();
      for (LinkedHashMap<String, Object> relevancy : relevancies) {
        String funcType = (relevancy.get("funcType") != null ? relevancy.get("funcType").toString() : "");
        String sPropertyId = (relevancy.get("sPropertyId") != null ? relevancy.get("sPropertyId").toString() : "");
        if (Objects.equals(funcType, "frAirValStat")) {
          device.getPropertyMetadataWithId(sPropertyId).ifPresent(property -> {
            if (!property.isWritable()) {
              return;
            }
            controlBoolTypeProperty(device, property, state);
          });
        }
      }
    }
    if (device.getDeviceExpand("deviceLink").isPresent()) {
      ArrayList<LinkedHashMap<String, Object>> links = (ArrayList<LinkedHashMap<String, Object>>) device.getDeviceExpand(
              "deviceLink").get();
      for (LinkedHashMap<String, Object> link : links) {
        String funcType = (link.get("funcType") != null ? link.get("funcType").toString() : "");
        String deviceId = (link.get("deviceId") != null ? link.get("deviceId").toString() : "");
        String sPropertyId = (link.get("sPropertyId") != null ? link.get("sPropertyId").toString() : "");
        if (Objects.equals(funcType, "frAirValStat") || Objects.equals(funcType, "frAirValStatOpen") || Objects.equals(funcType, "frAirValStatClose")) {
          Device linkedDevice = ReallinksEventBus.getDevices().get(deviceId);
          if (linkedDevice != null) {
            linkedDevice.getPropertyMetadataWithId(sPropertyId).ifPresent(property -> {
              if (!property.isWritable()) {
                return;
              }
              int openVal = state  ? 1 : 0;
              if(Objects.equals(funcType, "frAirValStatClose")){
                openVal = 1 - openVal; // 0 or 1
              }
              if (property.getMetaDataType() instanceof BooleanType) {
                controlBoolTypeProperty(linkedDevice, property, openVal == 1);
              } else {
                controlNumTypeProperty(linkedDevice, property, openVal);
              }
            });
          }
        }
      }
    }
    device.getPropertyMetadataWithId("frAirValStat").ifPresent(property -> {
      controlBoolTypeProperty(device, property, state);
    });
  }

  /**
   * Writes the supply temperature to suAirTarTemp and suAirTarTempAlone, then to the property for
   * the current mode: suAirTarTempHeat, suAirTarTempRGT or suAirTarTempDehumi. In any other mode,
   * such as ventilate, only the two generic properties are written.
   */
  public void setSuAirTarTemp(Device device, Object val) {
    device.getPropertyMetadataWithId("suAirTarTemp").ifPresent(property -> {
      XLog.i(
          "set device->" + device.getDeviceId() + " suAirTarTemp, value->"
              + val);
      controlNumTypeProperty(
          device, property, val);
    });
    device.getPropertyMetadataWithId("suAirTarTempAlone").ifPresent(property -> {
      XLog.i(
          "set device->" + device.getDeviceId() + " suAirTarTempAlone, value->"
              + val);
      controlNumTypeProperty(
          device, property, val);
    });
    ModeType type = getCurrentModeType();
    String proId;
    if (Objects.equals(type.toStr(), ModeType.HEATING.toStr())) {
      proId = "suAirTarTempHeat";
    } else if (Objects.equals(type.toStr(), ModeType.REFRIGERATION.toStr())) {
      proId = "suAirTarTempRGT";
    } else if (Objects.equals(type.toStr(), ModeType.DEHUMIDITY.toStr())) {
      proId = "suAirTarTempDehumi";
    } else {
      return;
    }
    device.getPropertyMetadataWithId(proId).ifPresent(property -> {
      XLog.i(
          "set device->" + device.getDeviceId() + " proId->" + proId + ", value->"
              + property.getValue() + " svalue->" + val);
      controlNumTypeProperty(
          device, property, val);
    });
  }

  /**
   * Same as the two-argument overload, except that the per-mode property comes from the given type
   * rather than the controller's current mode.
   */
  public void setSuAirTarTemp(Device device, ModeType type, Object val) {
    device.getPropertyMetadataWithId("suAirTarTemp").ifPresent(property -> {
      XLog.i(
          "set device->" + device.getDeviceId() + " suAirTarTemp, value->"
              + val);
      controlNumTypeProperty(
          device, property, val);
    });
    device.getPropertyMetadataWithId("suAirTarTempAlone").ifPresent(property -> {
      XLog.i(
          "set device->" + device.getDeviceId() + " suAirTarTempAlone, value->"
              + val);
      controlNumTypeProperty(
          device, property, val);
    });
    String proId;
    if (Objects.equals(type.toStr(), ModeType.HEATING.toStr())) {
      proId = "suAirTarTempHeat";
    } else if (Objects.equals(type.toStr(), ModeType.REFRIGERATION.toStr())) {
      proId = "suAirTarTempRGT";
    } else if (Objects.equals(type.toStr(), ModeType.DEHUMIDITY.toStr())) {
      proId = "suAirTarTempDehumi";
    } else {
      return;
    }
    device.getPropertyMetadataWithId(proId).ifPresent(property -> {
      XLog.i(
          "set device->" + device.getDeviceId() + " modeType->" + type + " proId->" + proId
              + ", value->"
              + property.getValue() + " svalue->" + val);
      controlNumTypeProperty(
          device, property, val);
    });
  }

  /**
   * Only suAirTarHumiAlone is written here, and unlike the dew-point setters a null val is not
   * filtered out.
   */
  public void setSuAirTarHumi(Device device, Object val) {
    device.getPropertyMetadataWithId("suAirTarHumiAlone").ifPresent(property -> {
      XLog.i(
          "set device->" + device.getDeviceId() + " suAirTarHumiAlone, value->"
              + val);
      controlNumTypeProperty(
          device, property, val);
    });
  }

  public void setSuAirTarDewP(Device device, Object val) {
    // A null dew point is dropped, which covers scenes whose parameters lack suAirTarDewP when
    // updateDeviceCapacity reads them.
    if (val == null){
      return;
    }
    device.getPropertyMetadataWithId("suAirTarDewP").ifPresent(property -> {
      XLog.i(
              "set device->" + device.getDeviceId() + " suAirTarDewP, value->"
                      + val);
      controlNumTypeProperty(
              device, property, val);
    });
  }

  /**
   * Both reAirTarTemp and reAirTarTempAlone receive val; unlike setSuAirTarTemp there is no
   * per-mode property on this side.
   */
  public void setReAirTarTemp(Device device, Object val) {
    device.getPropertyMetadataWithId("reAirTarTemp").ifPresent(property -> {
      XLog.i(
          "set device->" + device.getDeviceId() + " reAirTarTemp, value->"
              + val);
      controlNumTypeProperty(
          device, property, val);
    });
    device.getPropertyMetadataWithId("reAirTarTempAlone").ifPresent(property -> {
      XLog.i(
          "set device->" + device.getDeviceId() + " reAirTarTempAlone, value->"
              + val);
      controlNumTypeProperty(
          device, property, val);
    });

  }

  public void setReAirTarHumi(Device device, Object val) {
    device.getPropertyMetadataWithId("reAirTarHumiAlone").ifPresent(property -> {
      XLog.i(
          "set device->" + device.getDeviceId() + " reAirTarHumiAlone, value->"
              + val);
      controlNumTypeProperty(
          device, property, val);
    });
  }

  /**
   * Same null guard as setSuAirTarDewP, for reAirTarDewP.
   */
  public void setReAirTarDewP(Device device, Object val) {
    if (val == null){
      return;
    }
    device.getPropertyMetadataWithId("reAirTarDewP").ifPresent(property -> {
      XLog.i(
              "set device->" + device.getDeviceId() + " reAirTarDewP, value->"
                      + val);
      controlNumTypeProperty(
              device, property, val);
    });
  }

  /**
   * Sets exFanSwitch in three places: bind relevancy targets on the same device, equip links on
   * other devices, and finally the device's own property. Relevancy targets here get no
   * writability check, unlike linked targets, and every write goes out even if the value is
   * already equal.
   */
  public void setExFanSwitch(Device device, boolean state) {
    if (device.getMetaExpand("bind").isPresent()) {
      LinkedHashMap<String, Object> bindMap = (LinkedHashMap<String, Object>) device.getMetaExpand("bind")
          .get();
      ArrayList<LinkedHashMap<String, Object>> relevancies =
          bindMap.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bindMap
              .get("relevancy") : new ArrayList<>();
      for (LinkedHashMap<String, Object> relevancy : relevancies) {
        String funcType = (relevancy.get("funcType") != null ? relevancy.get("funcType").toString() : "");
        String sPropertyId = (relevancy.get("sPropertyId") != null ? relevancy.get("sPropertyId").toString() : "");
        if (Objects.equals(funcType, "exFanSwitch")) {

          device.getPropertyMetadataWithId(sPropertyId).ifPresent(property -> {
            XLog.i(
                    "set device->" + device.getDeviceId() + " sPropertyId->" + sPropertyId + " exFanSwitch, value->"
                            + property.getValue() + " svalue->" + state);
            controlBoolTypeProperty(device, property, state);
          });
        }
      }
    }
    if (device.getDeviceExpand("deviceLink").isPresent()) {
      ArrayList<LinkedHashMap<String, Object>> links = (ArrayList<LinkedHashMap<String, Object>>) device.getDeviceExpand(
          "deviceLink").get();
      for (LinkedHashMap<String, Object> link : links) {
        String type = (link.get("type") != null ? link.get("type").toString() : "");
        String funcType = (link.get("funcType") != null ? link.get("funcType").toString() : "");
        String deviceId = (link.get("deviceId") != null ? link.get("deviceId").toString() : "");
        String sPropertyId = (link.get("sPropertyId") != null ? link.get("sPropertyId").toString() : "");
        if (Objects.equals(type, "equip") && Objects.equals(funcType, "exFanSwitch")) {
          Device linkedDevice = ReallinksEventBus.getDevices().get(deviceId);
          if (linkedDevice != null) {
            linkedDevice.getPropertyMetadataWithId(sPropertyId).ifPresent(property -> {
              if (!property.isWritable()) {
                return;
              }
              if (property.getMetaDataType() instanceof BooleanType) {
                controlBoolTypeProperty(linkedDevice, property, state);
              } else {
                controlNumTypeProperty(linkedDevice, property, state ? 1 : 0);
              }
            });
          }
        }
      }
    }
    device.getPropertyMetadataWithId("exFanSwitch").ifPresent(property -> {
      XLog.i(
          "set device->" + device.getDeviceId() + " exFanSwitch, value->"
              + property.getValue() + " svalue->" + state);
      controlBoolTypeProperty(device, property, state);
    });
  }

  /**
   * Water-pump links are matched by funcType unitWaterPump alone. Linked targets are set first,
   * then the device's own unitWaterPump property.
   */
  public void setUnitwaterPumpSwitch(Device device, boolean state) {
    if (device.getDeviceExpand("deviceLink").isPresent()) {
      ArrayList<LinkedHashMap<String, Object>> links = (ArrayList<LinkedHashMap<String, Object>>) device.getDeviceExpand(
              "deviceLink").get();
      for (LinkedHashMap<String, Object> link : links) {
        String funcType = (link.get("funcType") != null ? link.get("funcType").toString() : "");
        String deviceId = (link.get("deviceId") != null ? link.get("deviceId").toString() : "");
        String sPropertyId = (link.get("sPropertyId") != null ? link.get("sPropertyId").toString() : "");
        if (Objects.equals(funcType, "unitWaterPump")) {
          Device linkedDevice = ReallinksEventBus.getDevices().get(deviceId);
          if (linkedDevice != null) {
            linkedDevice.getPropertyMetadataWithId(sPropertyId).ifPresent(property -> {
              if (!property.isWritable()) {
                return;
              }
              if (property.getMetaDataType() instanceof BooleanType) {
                controlBoolTypeProperty(linkedDevice, property, state);
              } else {
                controlNumTypeProperty(linkedDevice, property, state ? 1 : 0);
              }
            });
          }
        }
      }
    }
    device.getPropertyMetadataWithId("unitWaterPump").ifPresent(property -> {
      controlBoolTypeProperty(device, property, state);
    });
  }

  /**
   * Only the off direction acts: false turns humiCSwitch off and true does nothing. Calls with
   * true elsewhere therefore leave humiCSwitch to setSuAirAhSwitch and setSuAirDhSwitch.
   */
  public void setOtherSwitch(Device device, boolean state){
    if(!state){
      device.getPropertyMetadataWithId("humiCSwitch").ifPresent(property -> {
        controlBoolTypeProperty(device,property,false);
      });
    }

  }

  /**
   * Constant type name for this controller; it is a different string from the freshair deviceType
   * written into scene data, so the two cannot be used in place of each other.
   */
  @Override
  protected String getControllerType() {
    return "freshAir";
  }
}
