/*
 * Registers, as a MIDI device provider, one device that is both a synthesizer and its own
 * receiver. Each lookup gets a fresh Device, and every Device's send bumps the one static note
 * counter that tests compare before and after an action. The synthesizer side offers no channels,
 * instruments or soundbank.
 */
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

// A stand-in for the sound device, for the tests: the test machines have no audio line. It is the default MIDI
// synthesizer and receiver (set in the pom); it takes the messages that the host's sequencer plays and counts the notes started.
public class TestSynth extends MidiDeviceProvider {
    /**
     * MidiDevice.Info's constructor is protected, so an empty anonymous subclass is needed to
     * create one.
     */
    static final MidiDevice.Info INFO = new MidiDevice.Info("TestSynth", "tests", "counts notes", "1") { };
    /**
     * Static so all Device instances share one count; volatile so a write from the thread
     * delivering messages is seen by the test thread.
     */
    static volatile int notes;

    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {INFO};
    }

    /**
     * The info argument is ignored; any request yields a new Device.
     */
    public MidiDevice getDevice(MidiDevice.Info info) {
        return new Device();
    }

    static class Device implements Synthesizer, Receiver {
        public MidiDevice.Info getDeviceInfo() { return INFO; }
        public void open() { }
        public void close() { }
        public boolean isOpen() { return true; }
        /**
         * Returning -1 tells callers that time stamps are not supported, and -1 receivers below
         * means no limit.
         */
        public long getMicrosecondPosition() { return -1; }
        public int getMaxReceivers() { return -1; }
        public int getMaxTransmitters() { return 0; }
        /**
         * Every receiver handed out is the device itself, so all messages reach send.
         */
        public Receiver getReceiver() { return this; }
        public List<Receiver> getReceivers() { return new ArrayList<Receiver>(); }
        public Transmitter getTransmitter() throws MidiUnavailableException { throw new MidiUnavailableException(); }
        public List<Transmitter> getTransmitters() { return new ArrayList<Transmitter>(); }

        public int getMaxPolyphony() { return 16; }
        public long getLatency() { return 0; }
        public MidiChannel[] getChannels() { return new MidiChannel[0]; }
        public VoiceStatus[] getVoiceStatus() { return new VoiceStatus[0]; }
        public boolean isSoundbankSupported(Soundbank soundbank) { return false; }
        public boolean loadInstrument(Instrument instrument) { return false; }
        public void unloadInstrument(Instrument instrument) { }
        public boolean remapInstrument(Instrument from, Instrument to) { return false; }
        public Soundbank getDefaultSoundbank() { return null; }
        public Instrument[] getAvailableInstruments() { return new Instrument[0]; }
        public Instrument[] getLoadedInstruments() { return new Instrument[0]; }
        public boolean loadAllInstruments(Soundbank soundbank) { return false; }
        public void unloadAllInstruments(Soundbank soundbank) { }
        public boolean loadInstruments(Soundbank soundbank, Patch[] patches) { return false; }
        public void unloadInstruments(Soundbank soundbank, Patch[] patches) { }

        public void send(MidiMessage message, long timeStamp) {
            // Only NOTE_ON with a velocity above 0 counts, since in MIDI a NOTE_ON with velocity 0
            // ends a note; the time stamp is ignored.
            if (message instanceof ShortMessage && ((ShortMessage) message).getCommand() == ShortMessage.NOTE_ON
                    && ((ShortMessage) message).getData2() > 0) {
                notes++;
            }
        }
    }
}
