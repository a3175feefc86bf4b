// Stand-in for MaterialIntroView: where on the target the spotlight sits (looks only here).
package co.mobiwise.materialintro.shape;

public enum FocusGravity {
    CENTER
}
